/*
 * Tests three user screens against the fake server: sending feedback, the about page with its call
 * button, and the recommended apps grid. Feedback needs a logged-in user and is refused while
 * empty; once sent it is stored on the server with the member id. The about screen shows a toast
 * when the server gives no phone, and otherwise dials the number. Recommended apps open their own
 * page, and a pull that fails still stops refreshing.
 */
package com.ralterex.etravel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.ralterex.etravel.Host;
import com.ralterex.etravel.R;
import com.ralterex.etravel.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class FeedbackAboutRecommendTest extends ServerTest {

	@Test
	@SuppressWarnings("unchecked")
	public void feedbackIsSent() {
		// Logging in supplies the member id, 1001, that the sent feedback must carry.
		Host.logIn(server, RuntimeEnvironment.getApplication());
		FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
		activity.findViewById(R.id.tv_top_post).performClick();
		// An empty message is refused with a toast before any request.
		assertEquals("请输入反馈意见!", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.edit_back)).setText("希望有更多欧洲特价");
		activity.findViewById(R.id.tv_top_post).performClick();
		Host.waitFor(activity::isFinishing);
		// The screen finishes with result code 1 once the server has stored the feedback.
		assertEquals(1, shadowOf(activity).getResultCode());
		Map<String, Object> sent = (Map<String, Object>) ((List<Object>) server.data.get("feedback")).get(0);
		assertEquals("希望有更多欧洲特价", sent.get("message"));
		assertEquals("1001", sent.get("mem_id"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aboutPageAndPhone() {
		((Map<String, Object>) server.data.get("about")).put("phone", "");
		// Built with an empty phone on the server, so tapping call can only show the toast.
		AboutUsActivity none = Robolectric.setupActivity(AboutUsActivity.class);
		// Waits until the page has loaded, which means the about data, with its phone, has
		// arrived.
		Host.waitFor(() -> shadowOf((WebView) none.findViewById(R.id.webView)).getLastLoadedUrl() != null);
		none.findViewById(R.id.img_top_phone).performClick();
		assertEquals("没有获取到联系方式!", ShadowToast.getTextOfLatestToast());

		((Map<String, Object>) server.data.get("about")).put("phone", "4000000000");
		// A second activity is needed because the phone is read when the screen loads.
		AboutUsActivity activity = Robolectric.setupActivity(AboutUsActivity.class);
		WebView web = (WebView) activity.findViewById(R.id.webView);
		Host.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals(server.base + "files/about.html", shadowOf(web).getLastLoadedUrl());
		activity.findViewById(R.id.img_top_phone).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent carries the server's phone as a tel: URI and does not place the call.
		assertEquals("tel:4000000000", dial.getData().toString());
	}

	@Test
	public void recommendedAppsOpenTheirPage() {
		RecommendAppActivity activity = Robolectric.setupActivity(RecommendAppActivity.class);
		GridView grid = ((PullToRefreshGridView) activity.findViewById(R.id.listview_recommendapp)).getRefreshableView();
		// The fake server lists two apps.
		Host.waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals("E天气", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.tv_app_name)).getText().toString());
		Host.tapRow(grid, 1);
		// The app page is started for a result and gets the app's name and page in its extras.
		Intent app = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(APPWebActivity.class.getName(), app.getComponent().getClassName());
		APPWebActivity page = Robolectric.buildActivity(APPWebActivity.class, app).setup().get();
		assertEquals("E天气", ((TextView) page.findViewById(R.id.tv_top_title)).getText().toString());
		// The page loads the second app's own HTML file.
		assertTrue(shadowOf((WebView) page.findViewById(R.id.information_webView)).getLastLoadedUrl().endsWith("files/app-2.html"));

		// a pull whose request fails ends its refreshing
		server.stop();
		// The server is stopped, so this pull's request fails; the wait passes only if the failure
		// still ends the refreshing.
		PullToRefreshGridView pull = (PullToRefreshGridView) activity.findViewById(R.id.listview_recommendapp);
		Host.pull(pull);
		Host.waitFor(() -> !pull.isRefreshing());
	}
}
