/*
 * Checks CommentListActivity, which lists the comments of the item whose id comes in the intent
 * extra. It covers posting a comment, refusals for an empty or logged-out post, paging through the
 * pull-to-refresh list's last-item listener, and CommentAdapter's relative time labels. Row counts
 * are read from the activity's list field, and row texts by building each adapter view.
 */
package com.ralterex.etravel.special;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app1580.util.PathMap;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.ServerTest;
import com.ralterex.etravel.adapter.CommentAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CommentListActivityTest extends ServerTest {

	private CommentListActivity open(String id) {
		return Robolectric.buildActivity(CommentListActivity.class, new Intent().putExtra("id", id)).setup().get();
	}

	private static ListView list(CommentListActivity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.listview_subscribe)).getRefreshableView();
	}

	private static int rows(CommentListActivity activity) {
		return ((List<?>) Host.field(activity, "list")).size();
	}

	/**
	 * Adds the list's header count, because header views come before the data rows in the list
	 * adapter; i counts data rows only.
	 */
	private static String row(CommentListActivity activity, int i, int id) {
		ListView list = list(activity);
		return ((TextView) list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void postingAddsTheCommentAndReloads() {
		Host.logIn(server, RuntimeEnvironment.getApplication());
		CommentListActivity activity = open("1");
		// Item 1 starts with one stored review on the server.
		Host.waitFor(() -> rows(activity) == 1);
		assertEquals("价格很划算", row(activity, 0, R.id.tv_comment_content));

		EditText box = (EditText) activity.findViewById(R.id.edit_pinglun);
		box.setText("想去曼谷");
		activity.findViewById(R.id.img_pinglun_send).performClick();
		// Two rows after sending show the list was reloaded. The new comment comes first, with the
		// logged-in user's name and the just-now label, and the input box is emptied.
		Host.waitFor(() -> rows(activity) == 2);
		assertEquals("", box.getText().toString());
		assertEquals("想去曼谷", row(activity, 0, R.id.tv_comment_content));
		assertEquals("traveler", row(activity, 0, R.id.tv_comment_user));
		assertEquals("刚刚", row(activity, 0, R.id.tv_comment_time));
	}

	@Test
	public void emptyOrLoggedOutPostIsRefused() {
		CommentListActivity activity = open("1");
		Host.waitFor(() -> rows(activity) == 1);
		// With nothing typed, the send is refused with a toast.
		activity.findViewById(R.id.img_pinglun_send).performClick();
		assertEquals("请输入评论内容!", ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.edit_pinglun)).setText("hello");
		activity.findViewById(R.id.img_pinglun_send).performClick();
		Host.waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		// The logged-out post shows the expected toast and leaves the server with only the one
		// original review.
		assertEquals(1, ((List<?>) server.data.get("reviews")).size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pagesAppendUpToTheLast() {
		List<Object> reviews = (List<Object>) server.data.get("reviews");
		// Twelve extra reviews for item 2 make a first page of 10 and a second, last page of 2.
		for (int i = 0; i < 12; i++)
			reviews.add(new java.util.HashMap<String, Object>(Map.of("id", "2", "name", "n" + i, "time", "2026-01-01 10:00:00", "re_content", "c" + i)));
		CommentListActivity activity = open("2");
		Host.waitFor(() -> rows(activity) == 10);
		PullToRefreshBase.OnLastItemVisibleListener last = Host.field(activity.findViewById(R.id.listview_subscribe), "mOnLastItemVisibleListener");
		last.onLastItemVisible();
		Host.waitFor(() -> rows(activity) == 12);
		// Once the last page has loaded, another last-item event must send no request, so the
		// server's call count stays the same.
		int calls = server.calls.size();
		last.onLastItemVisible();
		Host.settle(100);
		assertEquals(calls, server.calls.size());
		// Row 0 holds c11 and row 11 holds c0, so the rows appear in reverse of the order they
		// were added.
		assertEquals("c11", row(activity, 0, R.id.tv_comment_content));
		assertEquals("c0", row(activity, 11, R.id.tv_comment_content));
	}

	@Test
	public void relativeTimes() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		// Ages of 3 s, 30 s, 5 min 1 s, 2 h 1 s and 2 days. 3 s gives the just-now label, the next
		// three give counts of seconds, minutes and hours, and two days falls back to the absolute
		// yyyy-MM-dd HH:mm time.
		long[] ago = { 3000, 30000, 5 * 60000 + 1000, 2 * 3600000 + 1000, 2 * 86400000L };
		List<PathMap> list = new ArrayList<PathMap>();
		for (long a : ago) {
			PathMap m = new PathMap();
			m.put("name", "n");
			m.put("re_content", "c");
			m.put("img", "");
			m.put("time", format.format(new Date(now - a)));
			list.add(m);
		}
		CommentAdapter adapter = new CommentAdapter(RuntimeEnvironment.getApplication(), list);
		String[] expected = { "刚刚", "30秒前", "5分钟前", "2小时前",
				new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(now - ago[4])) };
		for (int i = 0; i < ago.length; i++)
			assertEquals(expected[i], ((TextView) adapter.getView(i, null, null).findViewById(R.id.tv_comment_time)).getText().toString());
	}
}
