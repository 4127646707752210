/*
 * Checks QuestionActivity's forum web view against ApiServer: the start URL with and without a
 * login token, links that open LoginActivity instead of loading, the top back button following web
 * history, and the picture chooser behind the web chrome client's openFileChooser. Web history is
 * built by hand through the shadow's pushEntryToHistory.
 */
package com.ralterex.etravel.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.ServerTest;
import com.ralterex.etravel.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class QuestionActivityTest extends ServerTest {

	@Test
	public void forumPageLinksAndBack() {
		QuestionActivity activity = Robolectric.setupActivity(QuestionActivity.class);
		WebView web = (WebView) activity.findViewById(R.id.webView);
		assertEquals(server.base + "gobbs.php?goto=forum", shadowOf(web).getLastLoadedUrl());

		// A login link is taken over even when it carries extra query parameters: the client
		// returns true, LoginActivity is started for a result, and the page stays on the forum
		// start URL.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base + "member.php?mod=logging&action=login&x=1"));
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(server.base + "gobbs.php?goto=forum", shadowOf(web).getLastLoadedUrl());

		// Adds two history entries, forum and then thread, so the back button has a page to return
		// to and becomes visible.
		shadowOf(web).pushEntryToHistory(server.base + "forum.php");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base + "forum.php?mod=viewthread&tid=9");
		shadowOf(web).pushEntryToHistory(server.base + "forum.php?mod=viewthread&tid=9");
		View back = activity.findViewById(R.id.img_top_back);
		assertEquals(View.VISIBLE, back.getVisibility());
		// One back step lands on the forum page, and after it the button is hidden again.
		back.performClick();
		assertEquals(server.base + "forum.php", web.getUrl());
		assertEquals(View.GONE, back.getVisibility());
	}

	@Test
	public void tokenWhenLoggedInAndThePictureChooser() throws Exception {
		// Logging in first makes the start URL carry the token as a trailing parameter.
		String token = Host.logIn(server, RuntimeEnvironment.getApplication());
		ActivityController<QuestionActivity> controller = Robolectric.buildActivity(QuestionActivity.class).setup();
		QuestionActivity activity = controller.get();
		WebView web = (WebView) activity.findViewById(R.id.webView);
		assertEquals(server.base + "gobbs.php?goto=forum&token=" + token, shadowOf(web).getLastLoadedUrl());

		List<Uri> received = new ArrayList<Uri>();
		ValueCallback<Uri> callback = received::add;
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// openFileChooser is looked up by reflection on the client's runtime class, because it is
		// not a method declared on WebChromeClient's public API.
		chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class).invoke(chrome, callback, "image/*");
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		// the page keeps its form: coming back from the picker does not reload it
		web.loadUrl(server.base + "forum.php?mod=post");
		Uri picture = Uri.parse("content://pictures/7");
		// The result is delivered between pause and resume, as when returning from a real picker.
		// Afterwards the last loaded URL must still be the post form.
		controller.pause();
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
		controller.resume();
		assertEquals(List.of(picture), received);
		assertEquals(server.base + "forum.php?mod=post", shadowOf(web).getLastLoadedUrl());

		// a cancelled pick answers null, once
		chrome.getClass().getMethod("openFileChooser", ValueCallback.class).invoke(chrome, callback);
		Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, null);
		// Delivering the same cancel twice must add only one null to the callback, so received
		// grows from 1 to 2, not to 3.
		shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, null);
		assertEquals(2, received.size());
		assertNull(received.get(1));
	}
}
