/*
 * Tests of the message screen for a logged-in device. Rows come from the server's messages, shown
 * newest first. Tapping an unread row opens it and sends a read mark to the server; the row's
 * unread icon hides only after that round trip. A second tab shows the forum's message page in a
 * WebView. Setup logs in under device-1, so requests can be traced to that device.
 */
package com.ralterex.etravel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.ServerTest;
import com.ralterex.etravel.special.DetailActivity;
import com.ralterex.etravel.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class MyRemindActivityTest extends ServerTest {
	private String token;

	@Before
	public void start() {
		Host.device("device-1");
		token = Host.logIn(server, RuntimeEnvironment.getApplication());
	}

	private static int rows(MyRemindActivity a) {
		// Reads the activity's list field through Host.field, so the count reflects the loaded
		// data rather than drawn views.
		return ((List<?>) Host.field(a, "list")).size();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> message(int i) {
		return (Map<String, Object>) ((List<Object>) server.data.get("messages")).get(i);
	}

	@Test
	public void messagesReadMarksAndWhereTheyLead() {
		MyRemindActivity activity = Robolectric.setupActivity(MyRemindActivity.class);
		Host.waitFor(() -> rows(activity) == 3);
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview_mymessage)).getRefreshableView();
		// PullToRefreshListView adds header rows to its inner ListView, so every adapter position
		// below is offset by this count.
		int h = list.getHeaderViewsCount();
		// newest first: 活动 (read, with a page), 系统通知 (unread), 新特价 (unread, a special)
		assertEquals("活动", ((TextView) list.getAdapter().getView(h, null, list).findViewById(R.id.message_title)).getText().toString());
		// A read message hides its unread icon with INVISIBLE; an unread one shows it.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(h, null, list).findViewById(R.id.img_isread).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(h + 2, null, list).findViewById(R.id.img_isread).getVisibility());

		// The bottom row is the oldest message, yet it is the first entry in the server's list,
		// message(0): the server keeps oldest first and the screen reverses that order.
		Host.tapRow(list, h + 2);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("id_web_trip"));
		Host.waitFor(() -> Integer.valueOf(1).equals(message(0).get("ts_read")));
		// The icon only hides once the server has stored the read mark, so the test waits instead
		// of asserting.
		Host.waitFor(() -> list.getAdapter().getView(h + 2, null, list).findViewById(R.id.img_isread).getVisibility() == View.INVISIBLE);

		Host.tapRow(list, h + 1);
		Intent info = shadowOf(activity).getNextStartedActivity();
		assertEquals(InfromationDetailActivity.class.getName(), info.getComponent().getClassName());
		// The detail screen is built from the intent the tap started, which shows the title and
		// content travel as extras.
		InfromationDetailActivity screen = Robolectric.buildActivity(InfromationDetailActivity.class, info).setup().get();
		assertEquals("系统通知", ((TextView) screen.findViewById(R.id.information_title)).getText().toString());
		assertEquals("欢迎使用E旅行", ((TextView) screen.findViewById(R.id.information_content)).getText().toString());

		// Tapping a row that has a page expands it and shows a find button. That button opens the
		// page at server.base plus its relative path.
		Host.tapRow(list, h);
		View opened = list.getAdapter().getView(h, null, list);
		assertEquals(View.VISIBLE, opened.findViewById(R.id.message_find).getVisibility());
		opened.findViewById(R.id.message_find).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(InformationWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(server.base + "files/event.html", web.getStringExtra("url"));
	}

	@Test
	public void anUnreadTapWithoutATokenSendsTheDevice() {
		// Without a token the read mark is still sent, and the device id goes in the version
		// parameter of the last call.
		Common.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("_USER_TOKEN").commit();
		MyRemindActivity activity = Robolectric.setupActivity(MyRemindActivity.class);
		Host.waitFor(() -> rows(activity) == 3);
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview_mymessage)).getRefreshableView();
		Host.tapRow(list, list.getHeaderViewsCount() + 2);
		Host.waitFor(() -> Integer.valueOf(1).equals(message(0).get("ts_read")));
		assertEquals("device-1", server.calls.get(server.calls.size() - 1).get("version"));
	}

	@Test
	public void forumTabAndSend() {
		MyRemindActivity activity = Robolectric.setupActivity(MyRemindActivity.class);
		activity.findViewById(R.id.tv_collect_2).performClick();
		WebView forum = (WebView) activity.findViewById(R.id.webView_1);
		assertEquals(View.VISIBLE, forum.getVisibility());
		assertEquals(server.base + "gobbs.php?token=" + token + "&goto=message", shadowOf(forum).getLastLoadedUrl());
		activity.findViewById(R.id.tv_top_send).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(SendMessageActivity.class.getName(), send.getComponent().getClassName());
		assertEquals(server.base + "gobbs.php?token=" + token + "&goto=sendmessage", send.getStringExtra("url"));
	}

	@Test
	public void noMessagesIsQuiet() {
		server.data.put("messages", new java.util.ArrayList<Object>());
		MyRemindActivity activity = Robolectric.setupActivity(MyRemindActivity.class);
		// Waits for the list request itself, then lets 200 ms pass so a late toast would have time
		// to show.
		Host.waitFor(() -> server.calls.stream().anyMatch(c -> "mymessage".equals(c.get("act"))));
		Host.settle(200);
		assertEquals(0, rows(activity));
		assertNull(ShadowToast.getLatestToast());
	}
}
