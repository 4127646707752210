/*
 * Checks that the plain information screens and the WebView-based screens show the right title and
 * load the right URL. These tests read the URL each WebView was last asked to load from its
 * Robolectric shadow; no page is actually fetched. The second test runs its own ApiServer and logs
 * in between two loads to show that the token is added to the booking URL.
 */
package com.ralterex.etravel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.book.BookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class InformationAndWebScreensTest {

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.tv_top_title)).getText().toString();
	}

	private static String loaded(Activity a) {
		// Robolectric's ShadowWebView records loadUrl calls, so this is the URL requested, not a
		// page that was rendered.
		return shadowOf((WebView) a.findViewById(R.id.information_webView)).getLastLoadedUrl();
	}

	@Test
	public void informationScreensShowTheirExtras() {
		Intent message = new Intent().putExtra("title", "系统通知").putExtra("content", "欢迎");
		InformationDetailActivity short_ = Robolectric.buildActivity(InformationDetailActivity.class, message).setup().get();
		assertEquals("欢迎", ((TextView) short_.findViewById(R.id.information_content)).getText().toString());
		// The web screen gets only a url extra, so the title expected for it comes from the screen
		// itself.
		InformationWebActivity web = Robolectric.buildActivity(InformationWebActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1/files/event.html")).setup().get();
		assertEquals("系统通知", title(web));
		assertEquals("http://127.0.0.1/files/event.html", loaded(web));
	}

	@Test
	public void webScreensBuildTheirPages() throws Exception {
		// This class does not extend ServerTest, so it starts and stops a server of its own.
		ApiServer server = ApiServer.start();
		SendMessageActivity send = Robolectric.buildActivity(SendMessageActivity.class,
				new Intent().putExtra("url", server.base + "gobbs.php?goto=sendmessage")).setup().get();
		assertEquals("发送消息", title(send));
		assertEquals(server.base + "gobbs.php?goto=sendmessage", loaded(send));

		ActivityController<BookActivity> booking = Robolectric.buildActivity(BookActivity.class).setup();
		BookActivity book = booking.get();
		assertEquals("做预定", title(book));
		assertEquals(server.base + "gobbs.php?goto=book", loaded(book));
		WebView page = (WebView) book.findViewById(R.id.information_webView);
		// A false return means the WebView follows the link in place instead of handing it to
		// another app.
		assertFalse("links stay in the view", shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.base + "book.php?id=2"));

		String token = Host.logIn(server, RuntimeEnvironment.getApplication());
		// Pausing and resuming makes the screen read the stored login again, so the reload now
		// carries the token.
		booking.pause().resume(); // a login made in another tab
		assertEquals(server.base + "gobbs.php?goto=book&token=" + token, loaded(book));
		UpdateUserMessageActivity profile = Robolectric.setupActivity(UpdateUserMessageActivity.class);
		assertEquals("个人资料", title(profile));
		// The token sits before goto here but after it in the booking URL; the expected strings
		// match each screen's own order.
		assertEquals(server.base + "gobbs.php?token=" + token + "&goto=profile", loaded(profile));
		server.stop();
	}
}
