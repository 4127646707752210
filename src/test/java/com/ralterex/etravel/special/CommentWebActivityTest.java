/*
 * Checks CommentWebActivity, which loads a forum thread from a bbsid and an optional URL extra. It
 * covers the login link's round trip through LoginActivity and back stepping through web history
 * before the screen finishes. It also checks that the login token is appended only to URLs on the
 * API server's host.
 */
package com.ralterex.etravel.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.ServerTest;
import com.ralterex.etravel.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CommentWebActivityTest extends ServerTest {

	private CommentWebActivity open(String bbsid, String url) {
		return Robolectric.buildActivity(CommentWebActivity.class,
				new Intent().putExtra("trip_ww_bbsid", bbsid).putExtra("trip_ww_bbsid_url", url)).setup().get();
	}

	private static WebView web(CommentWebActivity activity) {
		return (WebView) activity.findViewById(R.id.webView);
	}

	/** The page's link, and the page that the web view then shows (the host records it). */
	private static void follow(WebView web, String url) {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		// The shadow web view keeps no history of its own, so the URL just loaded is pushed as a
		// history entry by hand.
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void threadPageLoginAndBack() {
		// An empty URL extra makes the screen build the thread URL from the bbsid.
		CommentWebActivity activity = open("106", "");
		WebView web = web(activity);
		assertEquals(server.base + "gobbs.php?goto=view&id=106", shadowOf(web).getLastLoadedUrl());

		// the page's login link opens the login screen; a login that returns 1 reloads with the token
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base + "member.php?mod=logging&action=login"));
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		String token = Host.logIn(server, activity);
		shadowOf(activity).receiveResult(login, 1, null);
		assertEquals(server.base + "gobbs.php?goto=view&id=106&token=" + token, shadowOf(web).getLastLoadedUrl());
		// The reloaded thread page becomes the first history entry, so the later back presses end
		// on it.
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());

		// back steps through the pages opened from the thread, then leaves
		follow(web, server.base + "forum.php?mod=viewthread&tid=1");
		follow(web, server.base + "home.php?mod=space&uid=1");
		// Opening a member space page changes the top title.
		assertEquals("个人资料", ((android.widget.TextView) activity.findViewById(R.id.tv_top_title)).getText().toString());
		// Each back press goes one page back while history remains. With only the first page left,
		// back finishes the screen.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(server.base + "forum.php?mod=viewthread&tid=1", web.getUrl());
		activity.onBackPressed();
		assertEquals(server.base + "gobbs.php?goto=view&id=106&token=" + token, web.getUrl());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tokenGoesOnlyToTheApiHost() {
		String token = Host.logIn(server, RuntimeEnvironment.getApplication());
		assertEquals(server.base + "gobbs.php?goto=view&id=5&token=" + token, shadowOf(web(open("5", ""))).getLastLoadedUrl());
		// A URL extra on the API host gets the token: after ? when it has no query, or after &
		// when it already has parameters. A URL on another host is loaded unchanged.
		assertEquals(server.base + "thread.php?token=" + token, shadowOf(web(open("5", server.base + "thread.php"))).getLastLoadedUrl());
		assertEquals(server.base + "thread.php?tid=1&token=" + token, shadowOf(web(open("5", server.base + "thread.php?tid=1"))).getLastLoadedUrl());
		assertEquals("http://elsewhere.example/thread.php", shadowOf(web(open("5", "http://elsewhere.example/thread.php"))).getLastLoadedUrl());
	}
}
