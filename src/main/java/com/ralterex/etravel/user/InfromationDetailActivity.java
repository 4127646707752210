/*
 * Shows one notice: onCreate reads the "title" and "content" extras from the launching Intent,
 * binds the layout's views, then fills the notice title and body, sets fixed header text and wires
 * a back image to behave like the back key.
 */
package com.ralterex.etravel.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralterex.etravel.R;

public class InfromationDetailActivity extends Activity implements
		OnClickListener {
	private String title;
	private String content;
	private TextView tv_title;
	private TextView tv_ts_content;
	private TextView tv_ts_title;
	private ImageView img_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.informationdetail_layout);
		title = getIntent().getStringExtra("title");
		content = getIntent().getStringExtra("content");
		// findView must run before setEvent, because setEvent dereferences the view fields it
		// assigns and would otherwise throw a NullPointerException.
		findView();
		setEvent();

	}

	private void findView() {
		tv_title = (TextView) findViewById(R.id.tv_top_title);
		tv_ts_content = (TextView) findViewById(R.id.information_content);
		tv_ts_title = (TextView) findViewById(R.id.information_title);
		img_back = (ImageView) findViewById(R.id.img_top_back);

	}

	private void setEvent() {
		tv_ts_title.setText(title);
		tv_title.setText("系统通知");
		// The back image's initial visibility comes from the layout, so it is forced visible here.
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		tv_ts_content.setText(content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_top_back:
			// Delegating to onBackPressed makes the image act like the device back key, normally
			// finishing this activity.
			this.onBackPressed();
			break;
		default:
			break;
		}

	}
}
