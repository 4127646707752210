/*
 * Opens a comment page in a WebView. The page is either the forum view for the "trip_ww_bbsid"
 * extra or the full link in "trip_ww_bbsid_url", with the stored token added when there is one.
 * The WebViewClient keeps links in place, switches the title between profile and comment pages,
 * and sends the login link to LoginActivity. A result code 1 from LoginActivity rebuilds the
 * address with the token now stored and reloads. The first followed link is remembered, so the
 * back key leaves the screen from that page instead of stepping further back.
 */
package com.ralterex.etravel.special;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.app1580.activity.BaseActivity;
import com.app1580.kits.Apps;
import com.ralterex.etravel.R;
import com.ralterex.etravel.user.LoginActivity;
import com.ralterex.etravel.util.Common;
import com.ralterex.etravel.util.ProgressWebView;

public class CommentWebActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_top_title;
	private ImageView img_top_back;
	private ProgressWebView webView;
	private String url = "";
	private String init_url = "";
	private String trip_ww_bbsid = "";
	private String trip_ww_bbsid_url = "";
	private SharedPreferences preferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
		findView();
	}

	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		trip_ww_bbsid = getIntent().getStringExtra("trip_ww_bbsid");
		trip_ww_bbsid_url = getIntent().getStringExtra("trip_ww_bbsid_url");
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("评论");
		img_top_back = (ImageView) findViewById(R.id.img_top_back);
		img_top_back.setVisibility(View.VISIBLE);
		img_top_back.setOnClickListener(this);
		webView = (ProgressWebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Records only the first link that passes through here; b_init_url is then cleared
				// for good.
				if (b_init_url) {
					init_url = url;
					b_init_url = false;
				}
				if (url.contains("home.php?mod=space")) {
					tv_top_title.setText("个人资料");
					view.loadUrl(url);
				} else if (url.contains("member.php?mod=logging&action=login")) {
					startActivityForResult(new Intent(CommentWebActivity.this, LoginActivity.class), 0);
				} else {
					tv_top_title.setText("评论");
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		// With no link given, the forum view address is built from the id.
		if (trip_ww_bbsid_url.equals("")) {
			if (!preferences.getString("_USER_TOKEN", "").equals("")) {
				url = Apps.apiUrl() + "gobbs.php?goto=view&id=" + trip_ww_bbsid + "&token=" + preferences.getString("_USER_TOKEN", "");
			} else {
				url = Apps.apiUrl() + "gobbs.php?goto=view&id=" + trip_ww_bbsid;
			}
		} else {
			// The token is attached only when the link's host matches the API host; any other link
			// loads exactly as given.
			if (!preferences.getString("_USER_TOKEN", "").equals("") && isApiHost(trip_ww_bbsid_url)) {
				// Examples: "…/t.php?a=1" becomes "…/t.php?a=1&token=…", and "…/t.php" becomes
				// "…/t.php?token=…".
				url = trip_ww_bbsid_url + (trip_ww_bbsid_url.contains("?") ? "&" : "?") + "token=" + preferences.getString("_USER_TOKEN", "");
			} else {
				url = trip_ww_bbsid_url;
			}

		}
		webView.loadUrl(url);
	}

	/**
	 * Compares hosts ignoring case. It returns false when either address has no host, such as a
	 * relative link.
	 */
	private boolean isApiHost(String link) {
		String host = Uri.parse(link).getHost();
		String apiHost = Uri.parse(Apps.apiUrl()).getHost();
		return host != null && apiHost != null && host.equalsIgnoreCase(apiHost);
	}

	// 是否尚未记录第一次跳转的地址
	private boolean b_init_url = true;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_top_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 from the login screen (request code 0) rebuilds and reloads the page;
		// other results leave the current page alone.
		if (requestCode == 0 && resultCode == 1) {
			if (trip_ww_bbsid_url.equals("")) {
				if (!preferences.getString("_USER_TOKEN", "").equals("")) {
					url = Apps.apiUrl() + "gobbs.php?goto=view&id=" + trip_ww_bbsid + "&token=" + preferences.getString("_USER_TOKEN", "");
				} else {
					url = Apps.apiUrl() + "gobbs.php?goto=view&id=" + trip_ww_bbsid;
				}
			} else {
				if (!preferences.getString("_USER_TOKEN", "").equals("") && isApiHost(trip_ww_bbsid_url)) {
					url = trip_ww_bbsid_url + (trip_ww_bbsid_url.contains("?") ? "&" : "?") + "token=" + preferences.getString("_USER_TOKEN", "");
				} else {
					url = trip_ww_bbsid_url;
				}

			}
			webView.loadUrl(url);
		}

	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			// On the first followed page, back leaves the activity instead of returning to the
			// page before it.
			if(webView.getUrl().equals(init_url)){
				super.onBackPressed();
			}else{
				webView.goBack();// 返回上一页面
			}
		} else {
			super.onBackPressed();
		}

	}

}
