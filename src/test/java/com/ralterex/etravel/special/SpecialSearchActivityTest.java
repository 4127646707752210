/*
 * Tests the special-offer search screen and the destination product list it leads to, driven
 * against the fake server that ServerTest provides. Each test starts a fresh SpecialSearchActivity
 * and keeps its search box, then drives it the way a user would. The tests cover the
 * hot-destination grid, which hands a trip_fid to AddrListActivity, and paging on that list. They
 * also cover keyword search opening DetailActivity, the five-term history kept in shared
 * preferences, and hiding the keyboard on a tap outside the box. Server loads are asynchronous, so
 * every check on loaded rows first waits through Host.waitFor.
 */
package com.ralterex.etravel.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.ServerTest;
import com.ralterex.etravel.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SpecialSearchActivityTest extends ServerTest {
	private SpecialSearchActivity activity;
	/**
	 * The search box; each search fills it and then fires its editor action.
	 */
	private EditText box;

	@Before
	public void start() {
		activity = Robolectric.setupActivity(SpecialSearchActivity.class);
		box = (EditText) activity.findViewById(R.id.editText1);
	}

	/**
	 * Fires IME_ACTION_SEARCH on the box rather than calling the activity, so the same listener
	 * that handles the keyboard's search key runs the search and records the term.
	 */
	private void search(String text) {
		box.setText(text);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/**
	 * Reads the history the activity stores under _USER_SEARCH_HISTORY as one comma-joined string,
	 * so tests can compare the whole history in one assertion.
	 */
	private String history() {
		return Common.getSharedPreferences(activity).getString("_USER_SEARCH_HISTORY", "");
	}

	@Test
	public void hotDestinationOpensItsProducts() {
		assertEquals("the grid shows as the screen opens", View.VISIBLE, activity.findViewById(R.id.lin_search_no).getVisibility());
		GridView grid = ((PullToRefreshGridView) activity.findViewById(R.id.listview_subscribe)).getRefreshableView();
		// The grid fills asynchronously; the wait expects exactly four destinations from the fake
		// server.
		Host.waitFor(() -> grid.getAdapter().getCount() == 4);
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals("曼谷", ((TextView) first.findViewById(R.id.tv_search_addr)).getText().toString());
		// A tile's count must equal the number of server products whose trip_fid is bkk, so a
		// change in the server data moves both sides together.
		assertEquals(String.valueOf(server.filter(Collections.singletonMap("trip_fid", "bkk")).size()),
				((TextView) first.findViewById(R.id.tv_subscribe_num)).getText().toString());
		Host.tapRow(grid, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("bkk", intent.getStringExtra("trip_fid"));

		// The captured intent is replayed into a real AddrListActivity, which proves the extras
		// alone are enough to build the list.
		AddrListActivity addr = Robolectric.buildActivity(AddrListActivity.class, intent).setup().get();
		assertEquals("曼谷", ((TextView) addr.findViewById(R.id.tv_top_title)).getText().toString());
		ListView list = ((PullToRefreshListView) addr.findViewById(R.id.listview_subscribe)).getRefreshableView();
		List<Map<String, Object>> expected = server.filter(Collections.singletonMap("trip_fid", "bkk"));
		// Waits until the adapter holds more than its header and footer rows, meaning the first
		// page of products has arrived.
		Host.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		int headers = list.getHeaderViewsCount();
		// Rows are compared by index, so the list must keep the server's filter order.
		for (int i = 0; i < expected.size(); i++)
			assertEquals(expected.get(i).get("trip_title"), ((Map<?, ?>) list.getAdapter().getItem(headers + i)).get("trip_title"));
		Host.tapRow(list, headers);
		assertEquals(expected.get(0).get("id_web_trip"), shadowOf(addr).getNextStartedActivity().getStringExtra("id_web_trip"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void destinationPagesAddUpAndAFailedPullEnds() {
		// The products list is edited in place before the activity starts, so its first load
		// already sees the extra rows.
		List<Object> products = (List<Object>) server.data.get("products");
		Map<String, Object> bkk = server.filter(Collections.singletonMap("trip_fid", "bkk")).get(0);
		for (int i = 0; i < 8; i++) {
			Map<String, Object> copy = new java.util.HashMap<String, Object>(bkk);
			// Each copy gets its own id_web_trip, from "90" to "97", so the rows stay distinct.
			copy.put("id_web_trip", "9" + i);
			products.add(copy);
		}
		AddrListActivity addr = Robolectric.buildActivity(AddrListActivity.class,
				new Intent().putExtra("trip_fid", "bkk").putExtra("title", "曼谷")).setup().get();
		PullToRefreshListView pull = (PullToRefreshListView) addr.findViewById(R.id.listview_subscribe);
		List<?> rows = Host.field(addr, "list");
		// The wait for 10 rows and then 12 means the first page holds ten and the next page adds
		// the remaining two.
		Host.waitFor(() -> rows.size() == 10);
		((PullToRefreshBase.OnLastItemVisibleListener) Host.field(pull, "mOnLastItemVisibleListener")).onLastItemVisible();
		Host.waitFor(() -> rows.size() == 12);

		// With the server stopped the pull's request fails; the test only passes if that failure
		// still ends the refreshing state.
		server.stop();
		Host.pull(pull);
		Host.waitFor(() -> !pull.isRefreshing());
	}

	@Test
	public void keywordSearchListsResultsAndOpensDetail() {
		search("曼谷");
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview_special)).getRefreshableView();
		List<Map<String, Object>> expected = server.filter(Collections.singletonMap("key", "曼谷"));
		int headers = list.getHeaderViewsCount();
		// Waits for the exact count of headers, results and footers, so stale rows from an earlier
		// load would fail the check.
		Host.waitFor(() -> list.getAdapter().getCount() == headers + expected.size() + list.getFooterViewsCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lin_search_yes).getVisibility());
		for (int i = 0; i < expected.size(); i++)
			assertTrue(((Map<?, ?>) list.getAdapter().getItem(headers + i)).get("trip_title").toString().contains("曼谷"));
		// Taps the second result, so the extra checked next must be expected.get(1)'s id and not
		// the first row's.
		Host.tapRow(list, headers + 1);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(expected.get(1).get("id_web_trip"), detail.getStringExtra("id_web_trip"));
		// After one search the history holds just that term, with no separator.
		assertEquals("曼谷", history());
	}

	@Test
	public void historyKeepsTheLastFiveDistinctTermsAndClears() {
		// Trace: after a to e the history is a,b,c,d,e; the repeated c is already present and
		// changes nothing; f is appended and the oldest, a, drops out, giving b,c,d,e,f.
		for (String term : new String[] { "a", "b", "c", "d", "e", "c", "f" })
			search(term);
		assertEquals("b,c,d,e,f", history());

		// an empty search shows the history only
		search("");
		// An empty search shows no results and opens the history popup instead.
		PopupWindow popup = Host.field(activity, "popupWindow");
		assertTrue(popup.isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_search_no).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.lin_search_yes).getVisibility());
		ListView rows = Host.field(activity, "lv_search_history");
		// History rows run oldest first, so row 0 is b.
		assertEquals("b", ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());

		// the footer row clears it
		rows.getAdapter().getView(5, null, rows).performClick();
		// Index 5 follows the five history rows and is the clear row; clicking it empties the
		// stored history and closes the popup.
		assertEquals("", history());
		assertFalse(popup.isShowing());
	}

	@Test
	public void tapOutsideTheBoxHidesTheKeyboard() {
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		box.requestFocus();
		shadowOf(activity).setCurrentFocus(box); // the host reports the focused view
		keyboard.showSoftInput(box, 0);
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		long now = SystemClock.uptimeMillis();
		int[] at = new int[2];
		box.getLocationInWindow(at);
		// Presses 5 pixels inside the box's top-left corner, in window coordinates, so the touch
		// lands on the box itself.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		assertTrue("a tap inside keeps it", shadowOf(keyboard).isSoftInputVisible());
		// This press lands 200 pixels below the box's bottom edge, outside it, so the activity
		// must hide the soft keyboard.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + box.getHeight() + 200, 0));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}
}
