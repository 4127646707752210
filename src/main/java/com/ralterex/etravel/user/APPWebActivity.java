/*
 * Shows one web page under a title bar. onCreate sets the layout, and findView fills the title
 * from getTopTitle and loads getUrl, so a subclass changes either one by overriding that method.
 * Both methods default to the intent's "title" and "url" extras. getUrl is first called during
 * onCreate, so an override must work before the subclass's own fields are set.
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

/**
 * 网页：标题栏加WebView，链接在本页打开，标题栏的返回箭头先退网页历史。
 * 推荐应用传入 title 和 url；其他网页继承它，改写标题或地址。
 */
public class APPWebActivity extends Activity implements OnClickListener {

	private TextView tv_top_title;
	private ImageView img_top_back;
	/**
	 * Protected so subclasses can reload the page, as BookActivity does on resume.
	 */
	protected ProgressWebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.informationweb_layout);
		findView();
	}

	protected String getTopTitle() {
		return getIntent().getStringExtra("title");
	}

	protected String getUrl() {
		return getIntent().getStringExtra("url");
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void findView() {
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText(getTopTitle());
		img_top_back = (ImageView) findViewById(R.id.img_top_back);
		img_top_back.setVisibility(View.VISIBLE);
		img_top_back.setOnClickListener(this);
		webView = (ProgressWebView) findViewById(R.id.information_webView);
		// JavaScript is on, and wide viewport with overview mode scales a page laid out for a wide
		// screen down to the view's width.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getUrl());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_top_back:
			// A tab's page only steps back; it is not closed.
			if (webView.canGoBack())
				webView.goBack();
			else if (!isChild())
				finish();
			break;
		default:
			break;
		}
	}
}
