/*
 * Shows an about page whose content comes from the server. onCreate wires the header and the web
 * view first, then getUs asks for an about record. The record's url is loaded into the web view
 * and its phone number is stored in phone. The phone icon reads that field later, so dialing works
 * only after the request has succeeded with a non-empty number; until then a toast is shown
 * instead.
 */
package com.ralterex.etravel.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app1580.activity.BaseActivity;
import com.app1580.kits.http.HttpError;
import com.app1580.kits.http.HttpKit;
import com.app1580.kits.http.HttpPathMapResp;
import com.app1580.util.PathMap;
import com.ralterex.etravel.R;
import com.ralterex.etravel.util.ProgressWebView;

public class AboutUsActivity extends BaseActivity implements OnClickListener {
	/**
	 * Filled in findView before getUs runs, because the success callback loads the returned url
	 * into it.
	 */
	private ProgressWebView webView;
	// 电话号码
	private String phone = "";
	private ImageView img_top_back,img_top_phone;//返回
	private TextView tv_top_title;//头部标题
	/**
	 * Used only for the single about request made from onCreate.
	 */
	private HttpKit httpKit_aboutus = HttpKit.create(HttpKit.PLATFORM.OTHER);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
		// Must run before getUs so that webView is set when the response arrives.
		findView();

		// 获取相关信息
		getUs();
	}

	// 获取相关信息
	private void getUs() {
		// The request names model members and act about; the response is expected to carry url and
		// phone under total.
		PathMap params = new PathMap();
		params.put("model", "members");
		params.put("act", "about");
		httpKit_aboutus.get(AboutUsActivity.this, "api/api.php", params,
				new HttpPathMapResp() {

					@Override
					public void success(PathMap result) {
						// 加载结果
						if (result.get("total") != null) {
							// Both the page url and the phone number come from the same total map;
							// if total is absent, nothing is loaded and phone stays empty.
							webView.loadUrl(result.getPathMap("total")
									.getString("url"));
							phone = result.getPathMap("total").getString(
									"phone");
						}
					}

					// On failure phone keeps its empty value, so a later tap on the phone icon
					// shows the no-contact toast.
					@Override
					public void fail(HttpError result) {
						// 加载失败
						Toast toast = Toast.makeText(AboutUsActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
	}

	// 关联控件
	private void findView() {
		// 头部标题
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		// 内容显示为关于我们
		tv_top_title.setText("关于我们");

		// 头部返回键
		img_top_back = (ImageView) findViewById(R.id.img_top_back);
		img_top_back.setVisibility(View.VISIBLE);
		// 点击返回键时触发事件
		img_top_back.setOnClickListener(this);

		// 电话图标
		img_top_phone = (ImageView)findViewById(R.id.img_top_phone);
		// 将电话图标显示在头部
		img_top_phone.setVisibility(View.VISIBLE);
		// 点击电话时
		img_top_phone.setOnClickListener(this);

		// 网络加载控件
		webView = (ProgressWebView) findViewById(R.id.webView);
		// 启用javascript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// 设置WebViewClient类
		webView.setWebViewClient(new WebViewClient() {
			// 重写此方法表明点击网页里面的链接还是在当前的webView里跳转，不跳到浏览器那边
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the url here and returning true keeps every tapped link inside this web
				// view rather than handing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

			}

		});
		
	}
	
	/**
	 * The back icon leaves the screen, and the phone icon opens the dialer with phone already
	 * filled in.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_top_back:
			// 返回上一页
			onBackPressed();
			
			break;
		case R.id.img_top_phone:
			// 打电话只有在获取到接口的电话号码后才能点击使用
			if (!phone.equals("")) {
				// 把电话号码的字符串生成Uri
				Uri uri = Uri.parse("tel:" + phone);
				// 调用系统拨号功能
				Intent intent = new Intent(Intent.ACTION_DIAL,uri);
				// 跳转到拨号界面
				startActivity(intent);
			} else {
				// Reached when the request failed, has not finished yet, or returned an empty
				// phone value.
				Toast toast = Toast.makeText(AboutUsActivity.this, 
						"没有获取到联系方式!", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		}
	}
	
}
