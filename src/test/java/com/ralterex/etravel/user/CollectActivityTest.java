/*
 * Tests the favourites screen against the fake server, whose logged-in user has a collect list of
 * trip ids that the test keeps a handle on. Setup puts three ids into that list and passes both
 * web-tab URLs with the login token. The tests cover opening a row, reloading on return, removing
 * rows in edit mode with a confirmation, and badges on a reused row view. They also cover the two
 * web tabs, where back steps through web history before finishing and a login link opens
 * LoginActivity.
 */
package com.ralterex.etravel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.ServerTest;
import com.ralterex.etravel.special.DetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CollectActivityTest extends ServerTest {
	private List<Object> collection;
	private ActivityController<CollectActivity> controller;
	private CollectActivity activity;
	private ListView list;

	@Before
	@SuppressWarnings("unchecked")
	public void start() {
		String token = Host.logIn(server, RuntimeEnvironment.getApplication());
		// Kept as a mutable ArrayList so the tests can add to and remove from the user's list; the
		// server reads the same list.
		collection = new ArrayList<Object>(Arrays.asList("3", "5", "7"));
		((Map<String, Object>) ((List<Object>) server.data.get("users")).get(0)).put("collect", collection);
		// Both web-tab URLs carry the token returned by logIn.
		controller = Robolectric.buildActivity(CollectActivity.class, new Intent()
				.putExtra("tiezi_url", server.base + "home.php?mod=space&do=favorite&type=thread&token=" + token)
				.putExtra("bankuai_url", server.base + "home.php?mod=space&do=favorite&type=forum&token=" + token)).setup();
		activity = controller.get();
		list = ((PullToRefreshListView) activity.findViewById(R.id.listview_special)).getRefreshableView();
		Host.waitFor(() -> rows() == 3);
	}

	private int rows() {
		// Counts the activity's backing list, which leaves header and footer rows out.
		return ((List<?>) Host.field(activity, "list")).size();
	}

	private View row(int i) {
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	@Test
	public void collectionRowsOpenAndReloadOnReturn() {
		// Rows follow the order of the collect list, so the first is 3.
		assertEquals("3", ((Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount())).get("id_web_trip"));
		Host.tapRow(list, list.getHeaderViewsCount() + 1);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("5", detail.getStringExtra("id_web_trip"));

		// uncollected on the detail screen: coming back reloads page 1
		collection.remove("5");
		// Replays leaving and coming back; the restart reloads page 1, which now lacks 5.
		controller.pause().stop().restart().start().resume();
		Host.waitFor(() -> rows() == 2);
	}

	@Test
	public void editRemovesAndOnlyOkDeletes() {
		activity.findViewById(R.id.tv_top_update).performClick();
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.img_delete).getVisibility());
		row(0).findViewById(R.id.img_delete).performClick();
		// The removal is only local until the edit mode is left and confirmed.
		assertEquals(2, rows());
		activity.findViewById(R.id.tv_top_update).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
		Host.waitFor(() -> rows() == 3);
		// Cancel sends nothing, so the server's list still holds all three.
		assertEquals(3, collection.size());

		activity.findViewById(R.id.tv_top_update).performClick();
		// After the cancel the rows are 3, 5 and 7 again, so row 1 removes 5 and leaves 3 and 7.
		row(1).findViewById(R.id.img_delete).performClick();
		activity.findViewById(R.id.tv_top_update).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		Host.waitFor(() -> collection.size() == 2);
		// the delete's answer reloads the list
		Host.waitFor(() -> "search".equals(server.calls.get(server.calls.size() - 1).get("act")));
		// The reload after the delete shows the two ids that remain.
		Host.waitFor(() -> rows() == 2);
		assertEquals(Arrays.asList("3", "7"), collection);

		// editing again and removing nothing asks nothing
		activity.findViewById(R.id.tv_top_update).performClick();
		activity.findViewById(R.id.tv_top_update).performClick();
		// Leaving edit mode without removals opens no dialog; the latest dialog is the earlier
		// one, which is already dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aRecycledRowDropsTheOldBadges() {
		collection.add(0, "6"); // tagged 直飞，含税
		Host.pull((PullToRefreshListView) activity.findViewById(R.id.listview_special));
		Host.waitFor(() -> rows() == 4);
		// Row 0 is now id 6, whose view shows its badges.
		View recycled = row(0);
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.tv_logo_type_2).getVisibility());
		// Rebinds the same view to row 1, as a list does when it reuses a row view; both badges
		// must then be hidden.
		list.getAdapter().getView(list.getHeaderViewsCount() + 1, recycled, list);
		assertEquals(View.GONE, recycled.findViewById(R.id.tv_logo_type_1).getVisibility());
		assertEquals(View.GONE, recycled.findViewById(R.id.tv_logo_type_2).getVisibility());
	}

	@Test
	public void webTabsLoginAndBack() {
		// The second tab shows the thread web view and hides the list.
		activity.findViewById(R.id.tv_collect_2).performClick();
		WebView threads = (WebView) activity.findViewById(R.id.webView_1);
		assertEquals(View.VISIBLE, threads.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.lin_collect).getVisibility());
		String start = shadowOf(threads).getLastLoadedUrl();
		assertEquals(activity.getIntent().getStringExtra("tiezi_url"), start);
		// The shadow does not record history by itself, so the start page is pushed to make back
		// possible.
		shadowOf(threads).pushEntryToHistory(start);
		shadowOf(threads).getWebViewClient().onPageFinished(threads, start);
		// A thread link goes through the client, then is pushed as the page the view moved to.
		shadowOf(threads).getWebViewClient().shouldOverrideUrlLoading(threads, server.base + "forum.php?mod=viewthread&tid=4");
		shadowOf(threads).pushEntryToHistory(server.base + "forum.php?mod=viewthread&tid=4");
		// With history to go back to, back returns the web view to the start page and the activity
		// stays open.
		activity.findViewById(R.id.img_top_back).performClick();
		assertEquals(start, threads.getUrl());
		assertEquals(false, activity.isFinishing());

		activity.findViewById(R.id.tv_collect_3).performClick();
		WebView boards = (WebView) activity.findViewById(R.id.webView_2);
		assertEquals(activity.getIntent().getStringExtra("bankuai_url"), shadowOf(boards).getLastLoadedUrl());
		// A login link is handled by opening LoginActivity.
		shadowOf(boards).getWebViewClient().shouldOverrideUrlLoading(boards, server.base + "member.php?mod=logging&action=login");
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The board view has no pushed history, so back finishes the activity.
		activity.findViewById(R.id.img_top_back).performClick();
		assertEquals(true, activity.isFinishing());
	}
}
