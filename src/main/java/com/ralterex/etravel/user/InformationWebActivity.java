/*
 * Opens the page whose address arrives in the "url" Intent extra inside a ProgressWebView, under a
 * fixed system-notice header, with a back arrow that leaves the screen. The url field is read
 * before setEvent, which loads it.
 */
package com.ralterex.etravel.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralterex.etravel.R;
import com.ralterex.etravel.util.ProgressWebView;

public class InformationWebActivity extends Activity implements OnClickListener {

	private ImageView iv_back;
	private TextView tv_title;
	private ProgressWebView wv_content;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.informationweb_layout);
		url = getIntent().getStringExtra("url");
		findView();
		setEvent();
	}

	private void findView() {
		tv_title = (TextView) findViewById(R.id.tv_top_title);
		iv_back = (ImageView) findViewById(R.id.img_top_back);
		wv_content = (ProgressWebView) findViewById(R.id.information_webView);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setEvent() {
		tv_title.setText("系统通知");
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		// JavaScript is on and may open windows, and overview mode with a wide viewport fits wide
		// pages to the screen width.
		wv_content.getSettings().setJavaScriptEnabled(true);
		wv_content.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv_content.getSettings().setLoadWithOverviewMode(true);
		wv_content.getSettings().setUseWideViewPort(true);
		// A plain WebViewClient keeps followed links inside this view instead of passing them to
		// another app.
		wv_content.setWebViewClient(new WebViewClient());
		wv_content.loadUrl(url);

	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.img_top_back:
			onBackPressed();
			break;

		default:
			break;
		}
	}

}
