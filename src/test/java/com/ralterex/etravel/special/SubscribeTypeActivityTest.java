/*
 * Tests the screen that creates a subscription: choosing a type, the place pickers, the date rules
 * and the save request. The static helpers fields, field, pick, day and text are also used by
 * SubscribeDetailActivityTest for its edit screen. Each test logs in first, and open waits until
 * the field rows for the default type have loaded. Saved values and requests are read back from
 * the fake server's data and call log.
 */
package com.ralterex.etravel.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class SubscribeTypeActivityTest extends ServerTest {

	@Before
	public void start() {
		Host.logIn(server, RuntimeEnvironment.getApplication());
	}

	/**
	 * The container that holds one row per field of the chosen type.
	 */
	static LinearLayout fields(android.app.Activity a) {
		return (LinearLayout) a.findViewById(R.id.lin_subscribe_time);
	}

	/**
	 * The value text of field row i; tapping it opens that field's picker.
	 */
	static TextView field(android.app.Activity a, int i) {
		return (TextView) fields(a).getChildAt(i).findViewById(R.id.tv_subscribe_time);
	}

	/** Taps a date row and picks the date in the picker it opens. */
	static DatePickerDialog pick(android.app.Activity a, int row, Calendar date) {
		// Tapping the row opens a DatePickerDialog, and the latest dialog is taken to be that one.
		field(a, row).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
		// Calls the picker's date listener directly with a null view, so the activity's rules run
		// on the chosen year, zero-based month and day.
		shadowOf(dialog).getOnDateSetListenerCallback().onDateSet(null, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
				date.get(Calendar.DAY_OF_MONTH));
		return dialog;
	}

	static Calendar day(int offset) {
		// Calendar.add rolls the month and year over, so an offset of 40 lands in a later month.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return c;
	}

	static String text(Calendar c) {
		// Adds 1 to the zero-based month and pads to two digits, so month 0 day 5 gives -01-05.
		return String.format("%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	private SubscribeTypeActivity open() {
		SubscribeTypeActivity a = Robolectric.setupActivity(SubscribeTypeActivity.class);
		// Four field rows means the default type's fields have loaded.
		Host.waitFor(() -> fields(a).getChildCount() == 4);
		return a;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void newSubscriptionIsSaved() {
		SubscribeTypeActivity activity = open();
		TextView first = (TextView) activity.findViewById(R.id.tv_subscribe_type_1);
		assertEquals("机票", first.getText().toString());
		assertEquals("自由行", ((TextView) activity.findViewById(R.id.tv_subscribe_type_3)).getText().toString());

		// 酒店 has no departure
		((TextView) activity.findViewById(R.id.tv_subscribe_type_2)).performClick();
		// Type 2 has three fields, so the departure row goes and the destination moves to row 0.
		Host.waitFor(() -> fields(activity).getChildCount() == 3);
		assertEquals("目的地", ((TextView) fields(activity).getChildAt(0).findViewById(R.id.tv_subscribe_type)).getText().toString());
		first.performClick();
		Host.waitFor(() -> fields(activity).getChildCount() == 4);

		field(activity, 0).performClick();
		// Region row 0, then city row 2; row 0 of the city list is the catch-all entry.
		Host.tapRow((ListView) Host.field(activity, "lv_special_type_3_1"), 0);
		ListView cities = Host.field(activity, "lv_special_type_3_2");
		assertEquals("全部", ((TextView) cities.getAdapter().getView(0, null, cities).findViewById(R.id.tv_type)).getText().toString());
		Host.tapRow(cities, 2);
		assertEquals("深圳", field(activity, 0).getText().toString());
		field(activity, 1).performClick();
		Host.tapRow((ListView) Host.field(activity, "lv_special_type_4_1"), 1);
		Host.tapRow((ListView) Host.field(activity, "lv_special_type_4_2"), 0);
		assertEquals("日韩", field(activity, 1).getText().toString());
		pick(activity, 2, day(10));
		pick(activity, 3, day(40));

		activity.findViewById(R.id.tv_ok).performClick();
		List<Object> all = (List<Object>) server.data.get("subscriptions");
		// The screen finishes only once the server has answered, so the saved subscription can be
		// read from then on.
		Host.waitFor(activity::isFinishing); // the answer has arrived
		// Index 1 is the new subscription, after the one that was already on the server.
		Map<String, Object> dy = (Map<String, Object>) all.get(1);
		assertEquals("1", dy.get("type"));
		assertEquals("sz", dy.get("cfd"));
		assertEquals("r4", dy.get("mdd"));
		assertEquals(text(day(10)), dy.get("lxdate_start"));
		assertEquals(text(day(40)), dy.get("lxdate_end"));
		assertEquals(1, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anotherTypeForgetsTheChosenPlace() {
		SubscribeTypeActivity activity = open();
		field(activity, 0).performClick();
		Host.tapRow((ListView) Host.field(activity, "lv_special_type_3_1"), 0);
		Host.tapRow((ListView) Host.field(activity, "lv_special_type_3_2"), 2);
		assertEquals("深圳", field(activity, 0).getText().toString());
		// 酒店 has no departure
		((TextView) activity.findViewById(R.id.tv_subscribe_type_2)).performClick();
		Host.waitFor(() -> fields(activity).getChildCount() == 3);
		activity.findViewById(R.id.tv_ok).performClick();
		Host.waitFor(activity::isFinishing);
		// Takes the first add_dy request from the server's call log.
		Map<String, Object> add = server.calls.stream().filter(c -> "add_dy".equals(c.get("act"))).findFirst().get();
		assertEquals("2", add.get("type"));
		// After the type switch the request carries no cfd at all, not even the departure picked
		// earlier.
		assertFalse(add.containsKey("cfd"));
	}

	@Test
	public void dateRules() {
		SubscribeTypeActivity activity = open();
		// A date before today is refused with a toast, and the field stays empty.
		DatePickerDialog first = pick(activity, 2, day(-1));
		assertEquals("请选择今日或今日以后的日期!", ShadowToast.getTextOfLatestToast());
		assertEquals("", field(activity, 2).getText().toString());
		// A refusal opens a fresh picker, so the dialog differs from the one just used.
		assertNotSame("the picker opens again", first, ShadowDatePickerDialog.getLatestDialog());

		pick(activity, 2, day(5));
		// An end one day before the start is refused, while an end equal to the start is accepted.
		pick(activity, 3, day(4));
		assertEquals("请选择开始日期或开始日期以后的日期!", ShadowToast.getTextOfLatestToast());
		assertEquals("", field(activity, 3).getText().toString());
		pick(activity, 3, day(5));
		assertEquals(text(day(5)), field(activity, 3).getText().toString());

		// a start after the end clears the end
		pick(activity, 2, day(6));
		assertEquals(text(day(6)), field(activity, 2).getText().toString());
		assertEquals("", field(activity, 3).getText().toString());
	}

	@Test
	public void noTypeIsRefused() {
		// With no subscription types on the server, no type is selected when the screen opens.
		server.data.put("dingyue_types", new ArrayList<Object>());
		SubscribeTypeActivity activity = Robolectric.setupActivity(SubscribeTypeActivity.class);
		// Waits a fixed time rather than for a row count, since no field rows will ever load.
		Host.settle(200);
		activity.findViewById(R.id.tv_ok).performClick();
		assertEquals("请选择类型!", ShadowToast.getTextOfLatestToast());
		Host.settle(100);
		// A second wait gives a stray request time to appear before checking that none was sent.
		assertTrue(server.calls.stream().noneMatch(c -> "add_dy".equals(c.get("act"))));
	}
}
