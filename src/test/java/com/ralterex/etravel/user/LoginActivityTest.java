/*
 * Tests of the forum sign-in screen. The WebView's clients are driven by hand: first the callback
 * URL is intercepted, then its page title arrives. A numeric title logs the user in and stores the
 * id, name and a server-issued token; the title "error" makes the screen show a failure toast and
 * finish with nothing stored. An int extra named result switches the screen to the register page.
 */
package com.ralterex.etravel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.ServerTest;
import com.ralterex.etravel.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ServerTest {
	private static final String GOBACK = "https://www.tourapp.example/goback.php?uid=1001";

	@Before
	public void start() {
		Host.device("device-1");
	}

	/** The forum's sign-in page goes to its callback page, whose title arrives. */
	private static void callback(LoginActivity activity, String title) {
		WebView web = (WebView) activity.findViewById(R.id.login_web);
		// The callback URL goes through the WebView client first, then the title reaches the
		// chrome client, in the same order a real page load would produce.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, GOBACK);
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
	}

	@Test
	public void callbackTitleLogsIn() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("登录", ((TextView) activity.findViewById(R.id.login_title)).getText().toString());
		assertEquals("https://www.tourapp.example/gobbs.php?goto=ulogin", shadowOf((WebView) activity.findViewById(R.id.login_web)).getLastLoadedUrl());
		// Title 1001 is the user id. The stored token must map back to 1001 in the server's token
		// table, and the caller gets result code 1.
		callback(activity, "1001");
		Host.waitFor(activity::isFinishing);
		SharedPreferences prefs = Common.getSharedPreferences(activity);
		assertEquals("1001", prefs.getString("_USER_ID", ""));
		assertEquals("traveler", prefs.getString("_USER_NAME", ""));
		assertEquals("1001", server.tokens.get(prefs.getString("_USER_TOKEN", "")));
		assertEquals(1, shadowOf(activity).getResultCode());
	}

	@Test
	public void registerPageAndFailedLogin() {
		// result=1 turns the same screen into registration, with its own title and page.
		LoginActivity register = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("result", 1)).setup().get();
		assertEquals("注册", ((TextView) register.findViewById(R.id.login_title)).getText().toString());
		assertEquals("https://www.tourapp.example/gobbs.php?goto=uregister", shadowOf((WebView) register.findViewById(R.id.login_web)).getLastLoadedUrl());

		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		callback(activity, "error");
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// A failed login leaves the token preference empty.
		assertEquals("", Common.getSharedPreferences(activity).getString("_USER_TOKEN", ""));
	}
}
