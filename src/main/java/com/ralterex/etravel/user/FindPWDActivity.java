/*
 * Lets a user reset a forgotten password through two calls to api/api.php with model "members".
 * The "code" action asks the server to email a code for the typed username. The "repwd" action
 * then sends the username, the new password and that code. A successful code request sets
 * checkcode and starts a 60-second MyCount that swaps the get-code button for a waiting label, and
 * checkPwd refuses to submit until a code has been requested. The timer is the only state that
 * outlives a click, and onDestroy cancels it.
 */
package com.ralterex.etravel.user;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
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

public class FindPWDActivity extends BaseActivity implements OnClickListener {

	protected Button getcode;
	protected Button timego;
	protected Button post_findpwd;// 提交按钮
	private TextView tv_top_title;
	private ImageView img_top_back;
	private EditText edit_username, edit_checkcode, edit_pwd, edit_pwd1;
	
	int time = 60;
	Boolean isLive = true;

	/**
	 * A single HttpKit instance carries both the code request and the reset post.
	 */
	private HttpKit httpKit_checkcode = HttpKit.create(PLATFORM.OTHER);

	private MyCount mc;
	/**
	 * Stays empty until a code request succeeds with a non-null data field; checkPwd reads empty
	 * as no code sent yet.
	 */
	private String checkcode = "";
	private String checkusername = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pwd);
		findView();
	}

	private void findView() {
		getcode = (Button) findViewById(R.id.getcode);
		timego = (Button) findViewById(R.id.timego);
		post_findpwd = (Button) findViewById(R.id.post_findpwd);
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("找回密码");
		img_top_back = (ImageView) findViewById(R.id.img_top_back);
		img_top_back.setVisibility(View.VISIBLE);
		img_top_back.setOnClickListener(this);
		getcode.setOnClickListener(this);
		post_findpwd.setOnClickListener(this);
		edit_username = (EditText) findViewById(R.id.edit_username);
		edit_checkcode = (EditText) findViewById(R.id.edit_checkcode);
		edit_pwd = (EditText) findViewById(R.id.edit_pwd);
		edit_pwd1 = (EditText) findViewById(R.id.edit_pwd1);

	}

	/**
	 * The get-code button only checks that a username was typed, while the submit button runs
	 * every field check in checkPwd first.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_top_back:
			finish();
			break;
		case R.id.getcode:
			if (!edit_username.getText().toString().equals("")) {
				sendCheckCode();

			} else {
				Toast toast = Toast.makeText(this, "请输入用户名!", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

			break;
		case R.id.post_findpwd:
			if (checkPwd()) {
				FindBackPwd();
			}

			break;
		default:
			break;
		}

	}

	/**
	 * Posts what the fields hold at click time, not checkusername, so a username edited after the
	 * code was sent is the one submitted. On success the server message is shown and the screen
	 * closes. On failure only the error is shown and the input stays.
	 */
	private void FindBackPwd() {
		PathMap map = new PathMap();
		map.put("model", "members");
		map.put("act", "repwd");
		map.put("username", edit_username.getText().toString());
		map.put("pwd", edit_pwd.getText().toString());
		map.put("code", edit_checkcode.getText().toString());
		httpKit_checkcode.post(FindPWDActivity.this, "api/api.php", map,
				new HttpPathMapResp() {
					@Override
					public void success(PathMap result) {
						Toast toast = Toast.makeText(FindPWDActivity.this,
								result.getString("message"), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						onBackPressed();
					}

					@Override
					public void fail(HttpError result) {
						Toast toast = Toast.makeText(FindPWDActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
	}

	/**
	 * Checks in a fixed order and stops at the first failure, showing one toast: username, code
	 * requested, password, confirmation, then equality. It returns true only when all pass, and
	 * the comparison is exact, so "abc" and "abc " differ.
	 */
	private boolean checkPwd() {
		boolean b = false;
		if (edit_username.getText().toString().equals("")) {
			Toast toast = Toast.makeText(this, "请输入用户名!", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if (checkcode.equals("")) {
			Toast toast = Toast.makeText(this, "请发送验证码!", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			if (edit_pwd.getText().toString().equals("")) {
				Toast toast = Toast.makeText(this, "请输入密码!", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				if (edit_pwd1.getText().toString().equals("")) {
					Toast toast = Toast.makeText(this, "请输入确认密码!",
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					if (!edit_pwd.getText().toString()
							.equals(edit_pwd1.getText().toString())) {
						Toast toast = Toast.makeText(this, "两次密码输入不一致!",
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else {
						b = true;
					}
				}
			}
		}
		return b;

	}

	/**
	 * Uses GET, unlike the POST in FindBackPwd, and sends only the username.
	 */
	private void sendCheckCode() {
		PathMap map = new PathMap();
		map.put("model", "members");
		map.put("act", "code");
		map.put("username", edit_username.getText().toString());
		httpKit_checkcode.get(FindPWDActivity.this, "api/api.php", map,
				new HttpPathMapResp() {
					@Override
					public void success(PathMap result) {
						Toast toast = Toast.makeText(FindPWDActivity.this,
								"验证码已发送到你的邮箱,请查看", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						// A reply without data still shows the sent toast but leaves checkcode
						// empty and the button in place, so submitting stays blocked.
						if (result.get("data") == null) {
							return;
						}
						// 验证码只发到用户邮箱，由服务器在 repwd 时核对；这里只记下已发送
						checkusername = edit_username.getText().toString();
						// Any non-empty value works here, because checkPwd only tests for empty
						// and the typed code is sent to the server as it stands.
						checkcode = checkusername;
						// 60000 ms with 1000 ms ticks gives about sixty label updates before
						// onFinish brings the button back.
						mc = new MyCount(60000, 1000);
						timego.setVisibility(View.VISIBLE);
						getcode.setVisibility(View.GONE);
						mc.start();
					}

					@Override
					public void fail(HttpError result) {
						Toast toast = Toast.makeText(FindPWDActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});

	}

	@Override
	protected void onDestroy() {
		// mc is null if no code was ever sent; cancelling stops ticks that would otherwise keep
		// changing this screen's buttons after it is gone.
		if (mc != null) {
			mc.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Counts down the resend wait, then restores the get-code button relabelled for a second send.
	 */
	private class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// 计时完毕时触发
			timego.setVisibility(View.GONE);
			getcode.setVisibility(View.VISIBLE);
			getcode.setText("再发一次");

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// 计时过程显示
			timego.setText("请等待" + millisUntilFinished / 1000 + "秒");

		}
	}

}
