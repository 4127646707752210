/*
 * Collects a user name, email, password twice and a captcha, checks them on the device, then posts
 * a registration request to api/api.php. The captcha image and its expected text come from
 * CheckCode and are kept in checkcode; tapping the image makes a new pair. A tap on the register
 * button runs checkRegister first and sends the request only when it returns true. On success the
 * activity returns result code 2 and closes.
 */
package com.ralterex.etravel.user;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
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
import com.ralterex.etravel.util.CheckCode;

public class RegisterActivity extends BaseActivity implements OnClickListener{

	private TextView tv_top_title;
	private ImageView img_top_back;
	private EditText edit_username;
	private EditText edit_useremail;
	private EditText edit_userpwd;
	private EditText edit_userpwd1;
	private EditText edit_checkcode;
	private ImageView img_checkcode;
	protected Button register;
	
	/**
	 * Expected captcha text, replaced whenever a new image is drawn.
	 */
	private String checkcode="";
	private TextView tv_agreement;
	private HttpKit httpKit_register = HttpKit.create(PLATFORM.OTHER);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		findView();
	}
	
	private void findView(){
		edit_username=(EditText)findViewById(R.id.edit_username);
		edit_useremail=(EditText)findViewById(R.id.edit_useremail);
		edit_userpwd=(EditText)findViewById(R.id.edit_userpwd);
		edit_userpwd1=(EditText)findViewById(R.id.edit_userpwd1);
		edit_checkcode=(EditText)findViewById(R.id.edit_checkcode);
		img_checkcode=(ImageView)findViewById(R.id.img_checkcode);
		img_checkcode.setOnClickListener(this);
		register=(Button)findViewById(R.id.register);
		tv_top_title=(TextView)findViewById(R.id.tv_top_title);
		tv_top_title.setText("注册");
		img_top_back=(ImageView)findViewById(R.id.img_top_back);
		img_top_back.setVisibility(View.VISIBLE);
		img_top_back.setOnClickListener(this);
		
		register.setOnClickListener(this);
		
		tv_agreement=(TextView)findViewById(R.id.tv_agreement);
		tv_agreement.setOnClickListener(this);
		
		// Draws the first captcha when the screen opens; the code must be read from the same
		// CheckCode object that made the bitmap so they match.
		CheckCode c=new CheckCode();
		img_checkcode.setImageBitmap(c.createBitmap());
		checkcode=c.getCode();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_top_back:
			onBackPressed();
			break;
		case R.id.img_checkcode:
			
			// A fresh captcha replaces both the image and the expected code, so a code typed for
			// the old image no longer passes.
			CheckCode c=new CheckCode();
			img_checkcode.setImageBitmap(c.createBitmap());
			checkcode=c.getCode();
			
			break;
		case R.id.register:
			// Validation runs first and shows its own message, so no request is sent for an
			// incomplete form.
			if(checkRegister()){
				registerUserName();
			}
			break;
		case R.id.tv_agreement:
			startActivity(new Intent(this,RegisterAgreementActivity.class));
			break;

		default:
			break;
		}
	}
	
	private void registerUserName(){
		
		PathMap pathMap = new PathMap();
		pathMap.put("model", "members");
		pathMap.put("act", "reg");
		pathMap.put("username", edit_username.getText().toString());
		// Only the first password field is sent; checkRegister has already confirmed the second
		// one matches it.
		pathMap.put("pwd", edit_userpwd.getText().toString());
		pathMap.put("email", edit_useremail.getText().toString());
		// android id
		pathMap.put("version", Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
		httpKit_register.post(this, "api/api.php", pathMap, new HttpPathMapResp() {
			@Override
			public void success(PathMap result) {
				// Shows the server's message, then returns result code 2 to the caller and closes
				// this screen.
				Toast toast = Toast.makeText(RegisterActivity.this, result.getString("message"),Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				setResult(2);
				finish();
			}

			@Override
			public void fail(HttpError result) {
				// On failure the form stays open with its input, so the user can edit and retry.
				Toast toast = Toast.makeText(RegisterActivity.this, result.getMessage(),Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * Checks the fields in fixed order and reports only the first problem found; for example, an
	 * empty email with a filled name shows the email message and stops there. Returns true only
	 * when every field is filled, both passwords match and the captcha text equals checkcode
	 * exactly, case included.
	 */
	private boolean checkRegister() {
		boolean b=false;
		if(edit_username.getText().toString().equals("")){
			Toast toast = Toast.makeText(this, "请输入用户名!", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else if(edit_useremail.getText().toString().equals("")){
			Toast toast = Toast.makeText(this, "请输入邮箱!", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else if(edit_userpwd.getText().toString().equals("")){
			Toast toast = Toast.makeText(this, "请输入密码!", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else if(edit_userpwd1.getText().toString().equals("")){
			Toast toast = Toast.makeText(this, "请输入确认密码!", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else if(!edit_userpwd1.getText().toString().equals(edit_userpwd.getText().toString())){
			Toast toast = Toast.makeText(this, "密码不一致!", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else if(edit_checkcode.getText().toString().equals("") || !edit_checkcode.getText().toString().equals(checkcode) ){
			Toast toast = Toast.makeText(this, "请输入正确的验证码!", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else{
			b=true;
		}
		return b;
	}
}
