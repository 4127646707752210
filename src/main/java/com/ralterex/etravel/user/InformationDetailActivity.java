/*
 * Shows a notice handed in by the caller: the Intent extras "title" and "content" fill the header
 * and the body text, and the back arrow closes the screen. The extras are read before findView and
 * setEvent run, because setEvent needs both values and both views in place.
 */
package com.ralterex.etravel.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralterex.etravel.R;

public class InformationDetailActivity extends Activity implements
		OnClickListener {

	private ImageView img_back;
	private TextView tv_title, tv_ts_content;
	private String title;
	private String content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.informationdetail_layout);
		title = getIntent().getStringExtra("title");
		content = getIntent().getStringExtra("content");
		findView();
		setEvent();
	}

	private void findView() {
		tv_title = (TextView) findViewById(R.id.tv_top_title);
		tv_ts_content = (TextView) findViewById(R.id.information_content);
		img_back = (ImageView) findViewById(R.id.img_top_back);
	}

	private void setEvent() {
		tv_title.setText(title);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		tv_ts_content.setText(content);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.img_top_back:
			// The back arrow acts like the system back key.
			onBackPressed();
			break;

		default:
			break;
		}
	}

}
