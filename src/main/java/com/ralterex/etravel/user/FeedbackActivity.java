/*
 * Sends the text the user types as feedback, together with the stored user token. The send button
 * calls FeedBack only when the text box is not empty; otherwise a toast asks for input. On success
 * the server's message is shown, result code 1 is set for the caller and the screen closes. On
 * failure the error message is shown and the screen stays open so the text can be sent again.
 */
package com.ralterex.etravel.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app1580.activity.BaseActivity;
import com.app1580.kits.http.HttpError;
import com.app1580.kits.http.HttpKit;
import com.app1580.kits.http.HttpPathMapResp;
import com.app1580.util.PathMap;
import com.ralterex.etravel.R;
import com.ralterex.etravel.util.Common;

public class FeedbackActivity extends BaseActivity implements OnClickListener {
	private TextView tv_top_title, tv_top_post;//头部标题和提交按钮
	private ImageView img_top_back;//返回键
	private EditText edit_back;//输入意见的编辑框
	
	/**
	 * Supplies the user token sent with each feedback request; an empty string is sent if no token
	 * is stored.
	 */
	private SharedPreferences preferences;//存放数据
	/**
	 * Used only by FeedBack, once for each tap on the send button that passes the empty check.
	 */
	private HttpKit httpKit_back = HttpKit.create(HttpKit.PLATFORM.OTHER);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		findView();
	}

	//关联控件
	private void findView() {
		//获取安全存储的用户数据信息
		preferences = Common.getSharedPreferences(getApplicationContext());
		
		tv_top_title = (TextView)findViewById(R.id.tv_top_title);
		//显示头部的名称为反馈
		tv_top_title.setText("反馈");
		//头部反馈文本信息
		tv_top_post = (TextView) findViewById(R.id.tv_top_post);
		tv_top_post.setText("确认反馈");
		//返回键
		img_top_back = (ImageView) findViewById(R.id.img_top_back);
		img_top_back.setVisibility(View.VISIBLE);
		
		//点击返回键时触发事件
		img_top_back.setOnClickListener(this);
		//点击提交意见
		tv_top_post.setOnClickListener(this);
		//编辑输入的意见信息
		edit_back = (EditText) findViewById(R.id.edit_back);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_top_back:
			//点击返回上一页
			onBackPressed();
			
			break;
		case R.id.tv_top_post:
			//当编辑框里内容不为空时点击提交意见
			if (!edit_back.getText().toString().equals("")) {
				FeedBack();
			} else {
				Toast toast = Toast.makeText(FeedbackActivity.this, "请输入反馈意见!",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		default:
			break;
		}
	}

	//提交意见内容
	private void FeedBack() {
		// The request names model members and act feedback, and it carries the message text and
		// the token.
		PathMap params = new PathMap();
		params.put("model", "members");
		params.put("act", "feedback");
		//获取输入的意见内容
		params.put("message", edit_back.getText().toString());
		//从安全数据中读取Token
		params.put("token", preferences.getString("_USER_TOKEN", ""));

		//提交意见
		httpKit_back.get(this, "api/api.php", params,
				new HttpPathMapResp() {

					// The toast text is read from the message entry of the server response.
					@Override
					public void success(PathMap result) {
						//成功后显示返回的信息
						Toast toast = Toast.makeText(
								FeedbackActivity.this,
								result.getString("message"), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						// The result is set before finish so the calling screen receives code 1
						// when this screen closes.
						setResult(1);
						finish();
					}

					// The typed text is kept, so the user can tap send again without retyping.
					@Override
					public void fail(HttpError result) {
						//失败后提示失败原因
						Toast toast = Toast.makeText(FeedbackActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
	}

}
