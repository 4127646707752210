/*
 * Shows the user agreement text on one screen with a back button. onCreate builds the views, then
 * requests the text from api/api.php and writes it into tv_content when it arrives.
 */
package com.ralterex.etravel.user;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app1580.activity.BaseActivity;
import com.app1580.kits.http.HttpError;
import com.app1580.kits.http.HttpKit;
import com.app1580.kits.http.HttpKit.PLATFORM;
import com.app1580.kits.http.HttpPathMapResp;
import com.app1580.util.PathMap;
import com.ralterex.etravel.R;

public class RegisterAgreementActivity extends BaseActivity implements
		OnClickListener {
	private TextView tv_top_title;
	private ImageView img_top_back;
	private TextView tv_content;

	private HttpKit httpKit_agreement = HttpKit.create(PLATFORM.OTHER);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		findView();
		getAgreeMent();
	}

	/**
	 * 获取注册协议
	 */
	private void getAgreeMent() {
		PathMap m = new PathMap();
		m.put("model", "members");
		m.put("act", "pact");

		httpKit_agreement.get(this, "api/api.php", m, new HttpPathMapResp() {

			@Override
			public void success(PathMap result) {
				// When "data" is missing the content view keeps its layout default; a failed
				// request only shows a toast.
				if (result.get("data") != null) {
					tv_content.setText(result.getString("data"));
				}
			}

			@Override
			public void fail(HttpError result) {
				Toast toast = Toast.makeText(RegisterAgreementActivity.this,
						result.getMessage(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * 初始化控件
	 */
	private void findView() {

		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("用户协议");
		img_top_back = (ImageView) findViewById(R.id.img_top_back);
		img_top_back.setVisibility(View.VISIBLE);
		img_top_back.setOnClickListener(this);
		tv_content=(TextView)findViewById(R.id.tv_content);
	}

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
}
