/*
 * Signs a user in or registers them through a website shown in a WebView, then trades the site's
 * answer for an app session. Followed links load in place and are remembered in gobackurl. When a
 * page title arrives while that address is the site's goback page, the title is taken as a user
 * id, or as "error" for a failure. Login posts that id, the device id and the stored push id to
 * api/api.php. It then saves the returned id, username and token in shared preferences and
 * finishes with result 1.
 */
package com.ralterex.etravel.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app1580.kits.http.HttpError;
import com.app1580.kits.http.HttpKit;
import com.app1580.kits.http.HttpKit.PLATFORM;
import com.app1580.kits.http.HttpPathMapResp;
import com.app1580.util.PathMap;
import com.ralterex.etravel.R;
import com.ralterex.etravel.util.Common;

public class LoginActivity extends Activity implements OnClickListener {

	private TelephonyManager manager;
	private SharedPreferences preferences;
	private WebView login_web;
	private ImageView login_back;
	private TextView login_title;
	private HttpKit httpKit_login = HttpKit.create(PLATFORM.OTHER);
	private final String login_url = "https://www.tourapp.example/gobbs.php?goto=ulogin";
	private final String reg_url = "https://www.tourapp.example/gobbs.php?goto=uregister";
	
	private String gobackurl = "";
	/**
	 * Set from the Intent extra "result"; a missing extra gives -1, which opens the login page.
	 */
	private int state = 0;// 1-注册，其他-登陆

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		state = getIntent().getIntExtra("result", -1);
		findview();
		setEvent();
	}

	private void findview() {
		manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		preferences = Common.getSharedPreferences(LoginActivity.this);
		login_web = (WebView) findViewById(R.id.login_web);
		login_back = (ImageView) findViewById(R.id.login_back);
		login_title = (TextView) findViewById(R.id.login_title);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setEvent() {
		login_back.setOnClickListener(this);
		login_web.getSettings().setJavaScriptEnabled(true);
		login_web.clearCache(true);
		login_web.getSettings().setSupportZoom(true);
		login_web.getSettings().setBuiltInZoomControls(true);
		login_web.getSettings().setUseWideViewPort(true);
		login_web.getSettings().setLoadWithOverviewMode(true);
		// Every followed link loads in this WebView and is recorded. The first loadUrl below does
		// not pass through here, so gobackurl starts empty.
		login_web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				login_web.loadUrl(url);
				gobackurl = url;
				return true;
			}
		});

		// 回调页面的标题为用户 id，失败时为 "error"
		login_web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				Log.e("ylh", gobackurl);
				// Titles of other pages are ignored, so only the callback page decides the
				// outcome. On "error" the screen closes without setting a result.
				if (gobackurl
						.startsWith("https://www.tourapp.example/goback.php")) {
					if (title.equals("error")) {
						Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT)
								.show();
						finish();
					} else {
						Login(title);
					}

				}
			}
		});

		if (state == 1) {
			login_web.loadUrl(reg_url);
			login_title.setText("注册");
		} else {
			login_web.loadUrl(login_url);
			login_title.setText("登录");
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.login_back:
			finish();
			break;
		}

	}

	/**
	 * The device id goes in the version field, and the push id is sent empty if none was stored.
	 */
	private void Login(String id) {
		PathMap map = new PathMap();
		map.put("model", "members");
		map.put("act", "login");
		map.put("userid", id);
		map.put("version", manager.getDeviceId());
		Log.e("ylh", preferences.getString("_USER_PUSH_ID", ""));
		map.put("usertokenArr", preferences.getString("_USER_PUSH_ID", ""));

		httpKit_login.post(LoginActivity.this, "api/api.php", map,
				new HttpPathMapResp() {
					@Override
					public void success(PathMap result) {
						Toast toast = Toast.makeText(LoginActivity.this,
								result.getString("message"), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();

						// Without data nothing is saved, yet the screen still returns result 1 and
						// closes. A caller seeing 1 cannot tell from it alone whether a user id
						// was stored.
						if (result.get("data") != null) {
							PathMap pm = result.getPathMap("data");
							preferences.edit()
									.putString("_USER_ID", pm.getString("id"))
									.commit();
							preferences.edit()
									.putString("_USER_NAME",
											pm.getString("mem_username")).commit();
							preferences.edit()
									.putString("_USER_TOKEN", pm.getString("token"))
									.commit();
						}
						setResult(1);
						finish();
					}

					@Override
					public void fail(HttpError result) {
						Log.e("ylh", "fail="+result.getMessage());
						Toast toast = Toast.makeText(LoginActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();

					}
				});
	}
}
