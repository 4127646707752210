/*
 * Checks DetailActivity, the page for one trip item loaded from ApiServer. It covers the fields
 * the page fills, the expandable content rows, the HTML body, related and liked items, and the
 * advert, booking, comment and share actions. It also covers the carousel timer's lifetime, one
 * like per device, the collect toggle after login, and an item with forum comments but no booking.
 * A fixed device id is set before each test, and open waits until the title is filled, which marks
 * the detail reply as shown.
 */
package com.ralterex.etravel.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.ServerTest;
import com.ralterex.etravel.user.LoginActivity;
import com.ralterex.etravel.util.TestWebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DetailActivityTest extends ServerTest {

	@Before
	public void start() {
		Host.device("device-1");
	}

	private DetailActivity open(String id) {
		DetailActivity activity = Robolectric.buildActivity(DetailActivity.class,
				new Intent().putExtra("id_web_trip", id).putExtra("trip_review", "0")).setup().get();
		Host.waitFor(() -> text(activity, R.id.tv_detail_title).length() > 0);
		return activity;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String started(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void detailFillsThePageAndOpensWhatItShows() {
		DetailActivity activity = open("7");
		// Expected values come from the server's own data, found by filtering on key, so the
		// assertions follow the stub's fixture.
		Map<String, Object> product = server.filter(java.util.Collections.singletonMap("key", "特价7")).get(0);
		assertEquals(product.get("trip_title"), text(activity, R.id.tv_detail_title));
		// Price and read count are shown with fixed text around them, while the start place and
		// month are checked as literal values.
		assertEquals(product.get("trip_price_sz") + "元起", text(activity, R.id.tv_detail_price));
		assertEquals("有" + product.get("trip_num_read") + "人看过", text(activity, R.id.tv_detail_looknum));
		assertEquals("深圳", text(activity, R.id.tv_detail_startaddr));
		assertEquals("2027-03出发", text(activity, R.id.tv_detail_looktime));

		LinearLayout items = (LinearLayout) activity.findViewById(R.id.lin_detail_content);
		// Item 7 has two content rows. Tapping a row shows its description, and tapping it again
		// hides it.
		assertEquals(2, items.getChildCount());
		View desc = items.getChildAt(0).findViewById(R.id.tv_detail_content_desc);
		items.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, desc.getVisibility());
		items.getChildAt(0).performClick();
		assertEquals(View.GONE, desc.getVisibility());

		// Runs the next 600 ms of delayed main-thread tasks before reading the body, which the
		// test expects to be loaded into the web view by then.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		TestWebView body = (TestWebView) activity.findViewById(R.id.web_detail_content);
		assertEquals(product.get("trip_body"), shadowOf(body).getLastLoadDataWithBaseURL().data);

		LinearLayout possible = (LinearLayout) activity.findViewById(R.id.lin_detail_possible_content);
		assertTrue(possible.getChildCount() > 0);
		possible.getChildAt(0).performClick();
		Intent other = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), other.getComponent().getClassName());
		// The related item must be the first other product with the same destination, as returned
		// by the server's trip_mdd filter.
		assertEquals(server.filter(java.util.Collections.singletonMap("trip_mdd", product.get("mdd"))).stream()
				.filter(p -> p != product).findFirst().get().get("id_web_trip"), other.getStringExtra("id_web_trip"));

		((LinearLayout) activity.findViewById(R.id.lin_detail_like_content)).getChildAt(0).performClick();
		Intent love = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdvertisementWebActivity.class.getName(), love.getComponent().getClassName());
		// Both the liked row and the advert open AdvertisementWebActivity with a URL under the
		// server's files path. The advert's title extra becomes the new screen's top title, and
		// its URL is the one loaded.
		assertEquals(server.base + "files/love-" + product.get("mdd") + ".html", love.getStringExtra("url"));
		activity.findViewById(R.id.img_adver).performClick();
		Intent advert = shadowOf(activity).getNextStartedActivity();
		assertEquals("广告", advert.getStringExtra("title"));
		AdvertisementWebActivity page = Robolectric.buildActivity(AdvertisementWebActivity.class, advert).setup().get();
		assertEquals("广告", text(page, R.id.tv_top_title));
		assertEquals(server.base + "files/adv-1.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.information_webView)).getLastLoadedUrl());

		// Booking opens BookWebActivity with the item's booking file, and the comment button opens
		// CommentListActivity with the item id.
		activity.findViewById(R.id.relin_look).performClick();
		Intent book = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookWebActivity.class.getName(), book.getComponent().getClassName());
		assertEquals(server.base + "files/book-7.html", book.getStringExtra("url"));

		activity.findViewById(R.id.tv_top_pinglun).performClick();
		Intent comments = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommentListActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("7", comments.getStringExtra("id"));

		// a fresh install: no picture cached yet, so no Etravel folder
		java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Etravel");
		org.nutz.lang.Files.deleteDir(folder);
		activity.findViewById(R.id.img_top_share).performClick();
		// Sharing must create icon.png in that folder before opening the chooser, and the
		// chooser's inner intent must carry text containing the title.
		assertTrue(new java.io.File(folder, "icon.png").exists());
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
				.contains((String) product.get("trip_title")));
	}

	@Test
	public void onlyBackLeavesAndTheCarouselStopsWithTheScreen() {
		ActivityController<DetailActivity> screen = Robolectric.buildActivity(DetailActivity.class,
				new Intent().putExtra("id_web_trip", "7").putExtra("trip_review", "0")).setup();
		DetailActivity activity = screen.get();
		// taggletHandler schedules the carousel; a pending message 0 means the next slide is
		// queued.
		Handler ticks = Host.field(activity, "taggletHandler");
		Host.waitFor(() -> ticks.hasMessages(0));
		// A volume key must not finish the screen.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(activity.isFinishing());
		// After destroy, six seconds of looper time must leave no message 0 queued, so the
		// carousel stops rescheduling itself.
		screen.pause().stop().destroy();
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertFalse(ticks.hasMessages(0));
	}

	@Test
	public void oneLikePerDevice() {
		DetailActivity activity = open("7");
		String before = text(activity, R.id.tv_detail_zhi);
		activity.findViewById(R.id.tv_detail_zhi).performClick();
		Host.waitFor(() -> !text(activity, R.id.tv_detail_zhi).equals(before));
		// The first tap raises the shown count by exactly one.
		assertEquals(String.valueOf(Integer.parseInt(before) + 1), text(activity, R.id.tv_detail_zhi));

		// A second tap on the same screen is refused with a toast.
		activity.findViewById(R.id.tv_detail_zhi).performClick();
		assertEquals("小E提示你，你已点赞了，谢谢！", ShadowToast.getTextOfLatestToast());

		// the server remembers the device: a new screen for the same item allows no second vote
		DetailActivity again = open("7");
		// An unchanged call count shows the fresh screen sent no like request, and it still shows
		// the raised count from the server.
		int calls = server.calls.size();
		again.findViewById(R.id.tv_detail_zhi).performClick();
		Host.settle(200);
		assertEquals(calls, server.calls.size());
		assertEquals(String.valueOf(Integer.parseInt(before) + 1), text(again, R.id.tv_detail_zhi));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void collectStateFollowsTheServer() {
		DetailActivity activity = open("7");
		// Collecting while logged out starts LoginActivity for a result first.
		activity.findViewById(R.id.img_top_collect).performClick();
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		// the login returns 1, and the member already collected this item elsewhere
		Host.logIn(server, activity);
		((List<Object>) server.data.get("users")).stream().map(u -> (Map<String, Object>) u).findFirst().get()
				.put("collect", new java.util.ArrayList<Object>(java.util.Arrays.asList("7")));
		// The user record is changed on the server after login but before the result arrives. The
		// icon can therefore only turn to collect_done by reading the server's state.
		shadowOf(activity).receiveResult(login, 1, null);
		Host.waitFor(() -> shadowOf(((android.widget.ImageView) activity.findViewById(R.id.img_top_collect)).getDrawable())
				.getCreatedFromResId() == R.drawable.collect_done);

		// Tapping again uncollects: the icon switches back and the user's collect list on the
		// server empties. A third tap adds 7 again.
		activity.findViewById(R.id.img_top_collect).performClick();
		Host.waitFor(() -> shadowOf(((android.widget.ImageView) activity.findViewById(R.id.img_top_collect)).getDrawable())
				.getCreatedFromResId() == R.drawable.dingjiudian_03);
		Map<String, Object> user = (Map<String, Object>) ((List<Object>) server.data.get("users")).get(0);
		assertTrue(((List<Object>) user.get("collect")).isEmpty());

		activity.findViewById(R.id.img_top_collect).performClick();
		Host.waitFor(() -> !((List<Object>) user.get("collect")).isEmpty());
		assertEquals("7", ((List<Object>) user.get("collect")).get(0));
	}

	@Test
	public void forumCommentsTagsAndNoBooking() {
		DetailActivity activity = open("6");
		LinearLayout badges = (LinearLayout) activity.findViewById(R.id.lin_type);
		// Item 6 shows two tag badges, and the second holds a fixed text.
		assertEquals(2, badges.getChildCount());
		assertEquals("含税", ((TextView) badges.getChildAt(1).findViewById(R.id.tv_detail_type)).getText().toString());

		// The comment count opens the forum thread through CommentWebActivity, using the item's
		// bbsid 106.
		activity.findViewById(R.id.tv_detail_buzhi).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommentWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("106", web.getStringExtra("trip_ww_bbsid"));

		activity.findViewById(R.id.relin_look).performClick();
		// With no booking resources, booking only shows a toast and starts no activity.
		assertEquals("暂无预订资源", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
