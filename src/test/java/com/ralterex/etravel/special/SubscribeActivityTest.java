/*
 * Tests the subscription list screen against the fake server, with a logged-in user whose server
 * data holds two subscriptions. Setup adds the second subscription before the activity starts, so
 * the first load shows both. One test checks the rendered rows, opening a subscription's detail
 * and reloading after an add returns. The other walks the delete mode: rows are removed locally,
 * the removal is confirmed in a dialog, and only OK sends one dy_delete call for all removed ids.
 */
package com.ralterex.etravel.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscribeActivityTest extends ServerTest {
	private SubscribeActivity activity;
	private ListView list;

	@Before
	@SuppressWarnings("unchecked")
	public void start() {
		// Adds a second subscription for member 1001 of type 2 with only a destination, tyo,
		// before the activity's first load runs.
		Host.logIn(server, RuntimeEnvironment.getApplication());
		((List<Object>) server.data.get("subscriptions")).add(new HashMap<String, Object>(Map.of("id", "2", "mem_id", "1001",
				"type", "2", "cfd", "", "mdd", "tyo", "lxdate_start", "", "lxdate_end", "")));
		activity = Robolectric.setupActivity(SubscribeActivity.class);
		list = ((PullToRefreshListView) activity.findViewById(R.id.listview_subscribe)).getRefreshableView();
		Host.waitFor(() -> rows() == 2);
	}

	private int rows() {
		// Counts the activity's own backing list rather than the adapter, so header and footer
		// rows never skew the number.
		return ((List<?>) Host.field(activity, "list")).size();
	}

	private View row(int i) {
		// Offsets by the header count so that index 0 is the first subscription row.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void listShowsSubscriptionsAndOpensThem() {
		Map<String, Object> dy = (Map<String, Object>) ((List<Object>) server.data.get("subscriptions")).get(0);
		assertEquals("机票", text(row(0), R.id.tv_logo_type));
		assertEquals("华南-东南亚", text(row(0), R.id.tv_subscribe_title));
		assertEquals("2027-01-01至2027-02-28", text(row(0), R.id.tv_subscribe_time));
		// The row's product count must match what the server's matching gives for that
		// subscription.
		assertEquals(String.valueOf(server.matching(dy).size()), text(row(0), R.id.tv_subscribe_num));
		assertEquals("东京", text(row(1), R.id.tv_subscribe_title));

		Host.tapRow(list, list.getHeaderViewsCount());
		// The detail screen is started for a result, so a change made there can come back to this
		// list.
		Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SubscribeDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("dy_id"));
		assertEquals("r3", detail.getStringExtra("mdd_id"));

		activity.findViewById(R.id.img_top_add).performClick();
		Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SubscribeTypeActivity.class.getName(), add.getComponent().getClassName());
		((List<Object>) server.data.get("subscriptions")).add(new HashMap<String, Object>(Map.of("id", "3", "mem_id", "1001",
				"type", "3", "cfd", "bj", "mdd", "", "lxdate_start", "", "lxdate_end", "")));
		// The third subscription is put on the server before result code 1 arrives; that result
		// makes the list reload, which brings the row count to three.
		shadowOf(activity).receiveResult(add, 1, null);
		Host.waitFor(() -> rows() == 3);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void deleteAsksAndOnlyOkDeletes() {
		TextView delete = (TextView) activity.findViewById(R.id.tv_top_delete);
		// The first click enters delete mode, relabels the button and shows a delete icon on each
		// row.
		delete.performClick();
		assertEquals("完成", delete.getText().toString());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.img_delete).getVisibility());
		row(0).findViewById(R.id.img_delete).performClick();
		// Removing a row only drops it from the local list; nothing is sent yet.
		assertEquals(1, rows());
		delete.performClick();
		// Leaving delete mode with removed rows asks for confirmation.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.tv_cancel).performClick();
		// Cancel brings the rows back, and the server still holds both subscriptions.
		Host.waitFor(() -> rows() == 2);
		assertEquals(2, ((List<Object>) server.data.get("subscriptions")).size());

		// a pull in delete mode brings the rows back and forgets what was removed
		delete.performClick();
		row(0).findViewById(R.id.img_delete).performClick();
		Host.pull((PullToRefreshListView) activity.findViewById(R.id.listview_subscribe));
		Host.waitFor(() -> rows() == 2);

		delete.performClick();
		row(0).findViewById(R.id.img_delete).performClick();
		// After the first removal the remaining row moves up to index 0, so the same index is
		// clicked twice to remove both.
		row(0).findViewById(R.id.img_delete).performClick();
		assertEquals(0, rows());
		delete.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		Host.waitFor(() -> ((List<Object>) server.data.get("subscriptions")).isEmpty());
		// Gives any late callbacks time to run, so the empty list is checked only once they have
		// finished.
		Host.settle(200);
		assertEquals(0, rows());
		assertEquals(View.GONE, delete.getVisibility());
		// Both removed ids go in one dy_delete call, joined with a comma.
		assertTrue(server.calls.stream().anyMatch(c -> "1,2".equals(c.get("id")) && "dy_delete".equals(c.get("act"))));
	}
}
