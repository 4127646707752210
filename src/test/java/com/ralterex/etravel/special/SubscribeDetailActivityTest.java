/*
 * Tests the subscription detail screen and its edit screen against the fake server for a logged-in
 * user. The detail screen is built from the extras the list screen passes for the first
 * subscription. It must show that subscription's matching products and open one, then open
 * SubscribeTypeUpdateActivity for an edit. The edit is saved on the server, and its result closes
 * the detail screen with the same result code. Field helpers are shared from
 * SubscribeTypeActivityTest.
 */
package com.ralterex.etravel.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

public class SubscribeDetailActivityTest extends ServerTest {

	@Before
	public void start() {
		Host.logIn(server, RuntimeEnvironment.getApplication());
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> subscription() {
		// Reads the first subscription from the server data on each call, so checks made after the
		// edit see the saved values.
		return (Map<String, Object>) ((List<Object>) server.data.get("subscriptions")).get(0);
	}

	/** The extras SubscribeActivity hands on for the first subscription. */
	private Intent extras() {
		return new Intent().putExtra("dy_id", "1").putExtra("api", "api/api.php?model=product&act=dy_fields&type=1")
				.putExtra("type", "机票").putExtra("img", "").putExtra("cfd", "华南").putExtra("mdd", "东南亚")
				.putExtra("lxdate_str", "2027-01-01至2027-02-28").putExtra("lxdate_start", "2027-01-01")
				.putExtra("lxdate_end", "2027-02-28").putExtra("num", "2").putExtra("type_id", "1")
				.putExtra("cfd_id", "r1").putExtra("mdd_id", "r3");
	}

	@Test
	public void productsOfTheSubscriptionAndAnEditThatChangesThem() {
		SubscribeDetailActivity detail = Robolectric.buildActivity(SubscribeDetailActivity.class, extras()).setup().get();
		ListView list = ((PullToRefreshListView) detail.findViewById(R.id.listview_subscribe)).getRefreshableView();
		List<Map<String, Object>> expected = server.matching(subscription());
		// Waits on the activity's own list until it holds as many products as the server matches
		// for the subscription.
		Host.waitFor(() -> ((List<?>) Host.field(detail, "list")).size() == expected.size());
		int headers = list.getHeaderViewsCount();
		// The last header row, at headers - 1, carries the subscription's title.
		assertEquals("华南-东南亚", ((TextView) list.getAdapter().getView(headers - 1, null, list)
				.findViewById(R.id.tv_subscribe_title)).getText().toString());
		for (int i = 0; i < expected.size(); i++)
			assertEquals(expected.get(i).get("id_web_trip"), ((Map<?, ?>) list.getAdapter().getItem(headers + i)).get("id_web_trip"));
		Host.tapRow(list, headers);
		assertEquals(expected.get(0).get("id_web_trip"), shadowOf(detail).getNextStartedActivity().getStringExtra("id_web_trip"));

		detail.findViewById(R.id.tv_top_update).performClick();
		Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(SubscribeTypeUpdateActivity.class.getName(), edit.getComponent().getClassName());
		SubscribeTypeUpdateActivity update = Robolectric.buildActivity(SubscribeTypeUpdateActivity.class, edit).setup().get();
		// Four field rows mean the edit screen has loaded the fields for type 1.
		Host.waitFor(() -> SubscribeTypeActivityTest.fields(update).getChildCount() == 4);
		assertEquals("机票", ((TextView) update.findViewById(R.id.tv_subscribe_name)).getText().toString());
		assertEquals("华南", SubscribeTypeActivityTest.field(update, 0).getText().toString());
		assertEquals("2027-01-01", SubscribeTypeActivityTest.field(update, 2).getText().toString());

		// the destination becomes 日韩; the end moves out to March, then a start after it clears it
		SubscribeTypeActivityTest.field(update, 1).performClick();
		// Row 1 in the first list and row 0 in the second pick the destination saved as r4.
		Host.tapRow((ListView) Host.field(update, "lv_special_type_4_1"), 1);
		Host.tapRow((ListView) Host.field(update, "lv_special_type_4_2"), 0);
		// Calendar months are zero-based, so month 2 is the third month; this end date comes
		// before the later start.
		SubscribeTypeActivityTest.pick(update, 3, new java.util.GregorianCalendar(2027, 2, 31));
		// Month 3 lies after the chosen end, so picking this start clears the end field.
		SubscribeTypeActivityTest.pick(update, 2, new java.util.GregorianCalendar(2027, 3, 1));
		update.findViewById(R.id.tv_ok).performClick();
		Host.waitFor(update::isFinishing);
		// Result code 1 tells the caller that the save went through.
		assertEquals(1, shadowOf(update).getResultCode());
		assertEquals("r4", subscription().get("mdd"));
		// The departure was not touched, so it keeps r1.
		assertEquals("r1", subscription().get("cfd"));
		assertEquals("2027-04-01", subscription().get("lxdate_start"));
		assertEquals("", subscription().get("lxdate_end"));
		// The edit must change which products the server matches, or the reload check would prove
		// nothing.
		assertNotEquals(expected, server.matching(subscription()));

		// Passing result code 1 back makes the detail screen finish with that same code.
		shadowOf(detail).receiveResult(edit, 1, null);
		assertEquals(1, shadowOf(detail).getResultCode());
		assertTrue(detail.isFinishing());
	}
}
