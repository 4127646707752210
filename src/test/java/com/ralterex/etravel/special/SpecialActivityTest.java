/*
 * Checks SpecialActivity, the filterable list of special offers loaded from ApiServer, against the
 * server's own filtered data. It covers the first page, the type, departure and destination
 * filters, paging to the last page, and refresh back to page one. It also covers the carousel
 * timer's lifetime and the screens opened by the carousel, the top bar and the rows. start waits
 * until the first page of 10 rows and the departure region list have both arrived, so every test
 * begins on a loaded screen.
 */
package com.ralterex.etravel.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.ServerTest;
import com.ralterex.etravel.adapter.SpecialAdapter;
import com.ralterex.etravel.user.LoginActivity;
import com.ralterex.etravel.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SpecialActivityTest extends ServerTest {
	private SpecialActivity activity;
	private SpecialAdapter adapter;

	@Before
	public void start() {
		activity = Robolectric.setupActivity(SpecialActivity.class);
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview_special)).getRefreshableView();
		// The list wraps SpecialAdapter in a HeaderViewListAdapter for its header views, so the
		// data adapter is unwrapped to count rows without the headers.
		adapter = (SpecialAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		Host.waitFor(() -> adapter.getCount() == 10 && ((List<?>) Host.field(activity, "list_type_3_1")).size() > 0);
	}

	/**
	 * Compares shown rows in order with the server's filtered products, at most 10 for one page. A
	 * non-empty title tag is shown in square brackets before the title: tag X with title Y gives
	 * [X]Y.
	 */
	private void assertRows(Map<String, Object> filters) {
		List<Map<String, Object>> expected = server.filter(filters);
		assertEquals(Math.min(10, expected.size()), adapter.getCount());
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, null);
			String tag = (String) expected.get(i).get("trip_title_tag");
			assertEquals((tag.isEmpty() ? "" : "[" + tag + "]") + expected.get(i).get("trip_title"),
					((TextView) row.findViewById(R.id.tv_special_title)).getText().toString());
			assertEquals(expected.get(i).get("trip_price_sz"),
					((TextView) row.findViewById(R.id.tv_special_price)).getText().toString());
		}
	}

	/**
	 * Pairs up alternating key and value arguments, so ("type", "2") gives {type=2}; no arguments
	 * give an empty map, meaning no filter.
	 */
	private Map<String, Object> filters(String... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void firstPageShowsTheServersRows() {
		assertRows(filters());
	}

	@Test
	public void filterChoicesRequeryAndShowTheirNames() {
		activity.findViewById(R.id.relin_top_1).performClick();
		// Row 1 of the first type column selects type 2, and the top label then shows its name.
		Host.tapRow(Host.field(activity, "lv_special_type_1"), 1);
		Host.settle(300);
		assertEquals("酒店", ((TextView) activity.findViewById(R.id.tv_top_1)).getText().toString());
		assertRows(filters("type", "2"));

		// departure: a region in the first column, then its "全部" row in the second
		activity.findViewById(R.id.relin_top_3).performClick();
		Host.tapRow(Host.field(activity, "lv_special_type_3_1"), 1);
		Host.idle();
		ListView second = Host.field(activity, "lv_special_type_3_2");
		assertEquals("全部", ((TextView) second.getAdapter().getView(0, null, second).findViewById(R.id.tv_type)).getText().toString());
		assertEquals("广州", ((TextView) second.getAdapter().getView(1, null, second).findViewById(R.id.tv_type)).getText().toString());
		// The all row filters by region id r1 and labels the top with the region's name instead of
		// a city name.
		Host.tapRow(second, 0);
		Host.settle(300);
		assertEquals("华南", ((TextView) activity.findViewById(R.id.tv_top_3)).getText().toString());
		assertRows(filters("type", "2", "trip_cfd", "r1"));

		// destination: one city
		activity.findViewById(R.id.relin_top_4).performClick();
		Host.tapRow(Host.field(activity, "lv_special_type_4_1"), 1);
		Host.idle();
		// Row 3 of the second destination column is the city with id sin. Filters accumulate, so
		// type, departure and destination all apply.
		Host.tapRow(Host.field(activity, "lv_special_type_4_2"), 3);
		Host.settle(300);
		assertEquals("新加坡", ((TextView) activity.findViewById(R.id.tv_top_4)).getText().toString());
		assertRows(filters("type", "2", "trip_cfd", "r1", "trip_mdd", "sin"));
	}

	@Test
	public void pagingStopsAtTheLastPageAndRefreshStartsAgain() {
		PullToRefreshBase.OnLastItemVisibleListener last = Host.field(activity.findViewById(R.id.listview_special), "mOnLastItemVisibleListener");
		last.onLastItemVisible();
		// The data gives pages of 10, 10 and 4 rows, 24 in all. A third last-item event therefore
		// finds the end, sends no request and leaves PB_page at 3.
		Host.waitFor(() -> adapter.getCount() == 20);
		last.onLastItemVisible();
		Host.waitFor(() -> adapter.getCount() == 24);
		int calls = server.calls.size();
		last.onLastItemVisible();
		Host.idle();
		assertEquals("no page past the last", calls, server.calls.size());
		assertEquals(3, (int) Host.field(activity, "PB_page"));

		PullToRefreshBase.OnRefreshListener<ListView> refresh = Host.field(activity.findViewById(R.id.listview_special), "mOnRefreshListener");
		// Refresh asks for page 1 again, which is checked through the PB_page parameter of the
		// last recorded call. It then replaces the 24 rows with the first 10.
		refresh.onRefresh(null);
		Host.waitFor(() -> adapter.getCount() == 10);
		assertEquals("1", String.valueOf(server.calls.get(server.calls.size() - 1).get("PB_page")));
		assertRows(filters());
	}

	@Test
	public void theCarouselStopsWithTheScreen() {
		ActivityController<SpecialActivity> screen = Robolectric.buildActivity(SpecialActivity.class).setup();
		Handler ticks = Host.field(screen.get(), "taggletHandler");
		// As on the detail screen, no carousel message 0 may remain after destroy and six seconds
		// of looper time.
		Host.waitFor(() -> ticks.hasMessages(0));
		screen.pause().stop().destroy();
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertFalse(ticks.hasMessages(0));
	}

	@Test
	public void carouselTopBarAndRowsOpenTheirScreens() {
		View page = ((List<View>) Host.field(activity, "advPics")).get(1);
		// Each wait round measures and lays out the whole window at 480 by 800 until the second
		// carousel page has a click listener.
		Host.waitFor(() -> {
			// the host's frame: the list lays out its header, the pager its pages
			View decor = activity.getWindow().getDecorView();
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
			return page.hasOnClickListeners();
		});
		page.performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		// The second carousel page opens the detail of item 3.
		assertEquals("3", detail.getStringExtra("id_web_trip"));

		activity.findViewById(R.id.tv_top_subscribe).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Subscribing without a stored user id opens login. Writing _USER_ID into the shared
		// preferences makes the same tap open SubscribeActivity.
		Common.getSharedPreferences(activity).edit().putString("_USER_ID", "1001").commit();
		activity.findViewById(R.id.tv_top_subscribe).performClick();
		assertEquals(SubscribeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.img_top_search).performClick();
		assertEquals(SpecialSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview_special)).getRefreshableView();
		int headers = list.getHeaderViewsCount();
		// The row index adds the header count, so the third data row opens the third filtered
		// product, and exactly one activity is started.
		Host.tapRow(list, headers + 2);
		detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(server.filter(filters()).get(2).get("id_web_trip"), detail.getStringExtra("id_web_trip"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
