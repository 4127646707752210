/*
 * Drives the account screen. Each onResume calls setUserMessage, which reads the stored user id
 * and shows either the logged-out layout or the user's name, a logout button and a call to
 * getUserCenter that loads counts, avatar and push flag from api/api.php. One onClick switch
 * routes every tap: it opens other activities, toggles push, checks the app version, empties a
 * storage folder or starts a share. An avatar change runs from a picker or the camera, through
 * onActivityResult, thumbnailing and EXIF rotation, to upLoadUserHead. Member requests send the
 * stored token, and on status 150 several failure handlers clear the stored login and redraw the
 * screen.
 */
package com.ralterex.etravel.user;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.app1580.activity.BaseActivity;
import com.app1580.kits.http.HttpError;
import com.app1580.kits.http.HttpFile;
import com.app1580.kits.http.HttpKit;
import com.app1580.kits.http.HttpKit.PLATFORM;
import com.app1580.kits.http.HttpPathMapResp;
import com.app1580.util.FreeDialog;
import com.app1580.util.PathMap;
import com.ralterex.etravel.R;
import com.ralterex.etravel.util.Common;
import com.ralterex.etravel.util.ImageUtil;
import com.ralterex.etravel.util.UpVersionService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 
 * 我
 * 
 */
public class UserCenterActivity extends BaseActivity implements OnClickListener,
		Callback {
	/**
	 * Assigned in findView, which onCreate runs before the first onResume, so it is always set
	 * before setUserMessage reads it.
	 */
	private SharedPreferences preferences;
	private TextView tv_top_title, gologoin, goregister;
	private LinearLayout user_infor, user_login, goto_feedback, mymessage_tixin, goto_collect, lin_login_no, lin_user_clear, lin_user_us,
			lin_user_version, lin_user_recommendapp, lin_user_share;
	private ImageView img_userhead, img_push;
	private TextView tv_user_collection_num, tv_user_remind_num,tv_username;
	private Button btn_logout;
	private ScrollView scroll_user;
	/**
	 * Each request kind has its own HttpKit instance, and only its own method uses it.
	 */
	private HttpKit httpKit_loginout = HttpKit.create(PLATFORM.OTHER), httpKit_user = HttpKit
			.create(PLATFORM.OTHER);
	/**
	 * tempImageUri holds the file name of the pending camera shot. initDialog sets it and request
	 * 2 in onActivityResult reads it back to find the file.
	 */
	private String imgUrl = "", tempImageUri = "";
	private HttpKit httpKit_head = HttpKit.create(PLATFORM.OTHER),httpKit_version= HttpKit.create(PLATFORM.OTHER);
	/**
	 * Filled by getUserCenter from the server reply and empty until a fetch succeeds. tiezi_url
	 * and bankuai_url are handed on to CollectActivity.
	 */
	private String tiezi_url = "", bankuai_url = "", xitong_url = "",
			luntan_url = "", message = "";
	/**
	 * The latest 200x200 rotated avatar thumbnail, which upLoadUserHead encodes and sends.
	 */
	private Bitmap bitmap_head;
	/**
	 * Mirrors the server's mem_push flag, where 1 is shown as on. It starts at 1 until
	 * getUserCenter answers, and a tap on img_push sends the opposite value.
	 */
	private int b_push=1;
	private HttpKit httpKit_push = HttpKit.create(PLATFORM.OTHER),
			httpKit_share = HttpKit.create(PLATFORM.OTHER);

	/**
	 * Per-platform share texts from sendShare. If any one of them is still empty, the next share
	 * tap fetches all six again.
	 */
	private String xinlang = "", weixin = "", pengyou = "", qq = "",
			email = "", xinxi = "";
	/**
	 * Sent as the "result" extra when opening LoginActivity for registration. onActivityResult
	 * compares it with the result code for request 0.
	 */
	private final int REG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only the views are wired here. Data loading is left to onResume, so the screen refreshes
		// every time it comes back to the front.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_center);
		findView();
	}

	/**
	 * 获取用户中心数据
	 */
	private void getUserCenter() {
		PathMap map = new PathMap();
		map.put("model", "members");
		map.put("act", "center");
		// An empty token is sent when none is stored; setUserMessage only calls this method when a
		// user id is present.
		map.put("token", preferences.getString("_USER_TOKEN", ""));
		httpKit_user.get("api/api.php",
				map, new HttpPathMapResp() {

					@Override
					public void success(PathMap result) {

						// A reply without "data" changes nothing on screen.
						if (result.get("data") != null) {

							PathMap map = result.getPathMap("data");
							// Each section of the reply is optional and is skipped when absent.
							// Its badge count is a string: for example, "3" shows the badge with
							// 3, and "0" hides the badge.
							if(map.get("my_shoucang") != null){
								tiezi_url = map.getPathMap("my_shoucang")
									.getString("tiezi_url");
								bankuai_url = map.getPathMap("my_shoucang")
									.getString("bankuai_url");
								tv_user_collection_num.setVisibility(View.VISIBLE);
								if (!map.getPathMap("my_shoucang").getString("num")
										.equals("0")) {
									tv_user_collection_num.setVisibility(View.VISIBLE);
									tv_user_collection_num.setText(map
											.getPathMap("my_shoucang")
											.getString("num"));
								} else {
									tv_user_collection_num
											.setVisibility(View.INVISIBLE);
								}
							}
							
							// Stores the message URLs and text from this section, then applies the
							// same "0"-hides rule to the reminder badge.
							if(map.get("my_xiaoxi") != null){
								xitong_url = map.getPathMap("my_xiaoxi")
									.getString("xitong_url");
								luntan_url = map.getPathMap("my_xiaoxi")
									.getString("luntan_url");
								message = map.getPathMap("my_xiaoxi")
									.getString("message");
								if (!map.getPathMap("my_xiaoxi").getString("num")
										.equals("0")) {
									tv_user_remind_num.setVisibility(View.VISIBLE);
									tv_user_remind_num.setText(map
											.getPathMap("my_xiaoxi")
											.getString("num"));
								} else {
									tv_user_remind_num.setVisibility(View.INVISIBLE);
								}
							}

							// 个人头像
							if (!map.getString("mem_img").equals("")) {
								img_userhead.setTag(map.getString("mem_img"));
								if (!ImageUtil.ICON_CACHE_ROUND.get(img_userhead
										.getTag().toString(), img_userhead))
									img_userhead
											.setImageResource(R.drawable.wodezhanghao_03);
							}
							// The server's push flag both updates b_push and picks the switch
							// image, so a later tap toggles from the server's value.
							if (map.get("mem_push") != null) {
								b_push = map.getInt("mem_push");
								if (b_push == 1) {
									img_push.setImageResource(R.drawable.shezhi_01);
								} else {
									img_push.setImageResource(R.drawable.shezhi_02);
								}
							}

						}

					}

					@Override
					public void fail(HttpError result) {
						Toast toast = Toast.makeText(UserCenterActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						// The status is read from the raw error response. Status 150 clears the
						// stored id, name and token, and setUserMessage then switches the screen
						// to the logged-out layout.
						int status = new PathMap(result.getResponse())
								.getInt("status");
						if (status == 150) {
							preferences.edit().remove("_USER_ID")
									.commit();
							preferences.edit().remove("_USER_NAME")
									.commit();
							preferences.edit().remove("_USER_TOKEN")
									.commit();
							setUserMessage();
							// Scrolls back to the top so the login prompts that are now visible
							// are in view.
							scroll_user.scrollTo(0, 0);
						}
					}
				});
	}

	/**
	 * 获取控件
	 */
	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		// The handler receives share results through handleMessage, so it must exist before
		// showShare runs.
		handler = new Handler(this);
		user_infor = (LinearLayout) findViewById(R.id.user_infor);
		user_login = (LinearLayout) findViewById(R.id.user_login);
		user_login.setOnClickListener(this);
		goto_feedback = (LinearLayout) findViewById(R.id.goto_feedback);
		mymessage_tixin = (LinearLayout) findViewById(R.id.mymessage_tixin);
		goto_collect = (LinearLayout) findViewById(R.id.goto_collect);
		img_push=(ImageView) findViewById(R.id.img_push);
		img_push.setOnClickListener(this);
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		gologoin = (TextView) findViewById(R.id.gologoin);
		goregister = (TextView) findViewById(R.id.goregister);
		tv_top_title.setText("E账号");
		user_infor.setOnClickListener(this);
		goto_feedback.setOnClickListener(this);
		goto_collect.setOnClickListener(this);
		mymessage_tixin.setOnClickListener(this);
		gologoin.setOnClickListener(this);
		goregister.setOnClickListener(this);
		lin_login_no = (LinearLayout) findViewById(R.id.lin_login_no);
		tv_username = (TextView) findViewById(R.id.tv_username);
		btn_logout = (Button) findViewById(R.id.btn_logout);
		scroll_user = (ScrollView) findViewById(R.id.scroll_user);
		img_userhead = (ImageView) findViewById(R.id.img_userhead);
		img_userhead.setOnClickListener(this);
		tv_user_collection_num = (TextView) findViewById(R.id.tv_user_collection_num);
		tv_user_remind_num = (TextView) findViewById(R.id.tv_user_remind_num);
		lin_user_us = (LinearLayout) findViewById(R.id.lin_user_us);
		lin_user_us.setOnClickListener(this);
		lin_user_recommendapp = (LinearLayout) findViewById(R.id.lin_user_recommendapp);
		lin_user_recommendapp.setOnClickListener(this);
		lin_user_clear = (LinearLayout) findViewById(R.id.lin_user_clear);
		lin_user_clear.setOnClickListener(this);
		lin_user_version = (LinearLayout) findViewById(R.id.lin_user_version);
		lin_user_version.setOnClickListener(this);
		lin_user_share = (LinearLayout) findViewById(R.id.lin_user_share);
		lin_user_share.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Always opens LoginActivity, whatever the login state.
		case R.id.user_infor:
			Intent intent = new Intent(getApplicationContext(),
					LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.user_login:
			//用户中心
			if (!preferences.getString("_USER_TOKEN", "").equals("")){
				startActivity(new Intent(this, UpdateUserMessageActivity.class));
			}
			else {
				startActivityForResult(new Intent(this, LoginActivity.class), 0);
			}
			break;
		case R.id.img_userhead:
			// The avatar dialog only opens for a logged-in user, because the upload needs the
			// token.
			if (!preferences.getString("_USER_TOKEN", "").equals(""))
				initDialog();
			break;
		case R.id.gologoin:
			// 去登陆
			startActivityForResult(new Intent(this, LoginActivity.class), 0);
			break;
		case R.id.goregister:
			// 去注册
			Intent regintent = new Intent(this, LoginActivity.class);
			// The REG extra distinguishes registration from plain login inside LoginActivity, and
			// both use request code 0.
			regintent.putExtra("result", REG);
			startActivityForResult(regintent, 0);
			break;
		case R.id.goto_collect:
 			// collect
			if (!preferences.getString("_USER_TOKEN", "").equals("")) {
				Bundle bundle = new Bundle();
				bundle.putString("tiezi_url", tiezi_url);
				bundle.putString("bankuai_url", bankuai_url);
				startActivity(new Intent(this, CollectActivity.class)
						.putExtras(bundle));
			} else
				startActivityForResult(new Intent(this, LoginActivity.class), 0);
			break;
		case R.id.mymessage_tixin:
			// 我的提醒
			startActivityForResult(new Intent(this, MyRemindActivity.class), 0);
			break;
		case R.id.img_push:
			// b_push is not changed here; sendPushMessage updates it only after the server accepts
			// the new value.
			if (b_push == 1) {// >开
				sendPushMessage(0);
			} else {
				sendPushMessage(1);// <关
			}
			break;
		case R.id.lin_user_version:
			checkVersion();
			break;
		case R.id.lin_user_clear:

			// The files are deleted synchronously before the delayed task runs. The dialog stays
			// up for a fixed 2 seconds and then reports success, whatever the deletion did.
			final FreeDialog freeDialog = FreeDialog.createDialog(
					UserCenterActivity.this, "正在清除");
			freeDialog.show();
			deleteFilesByDirectory(new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()+ File.separator + "Etravel"));
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (freeDialog != null)
						freeDialog.dismiss();
					Toast toast = Toast.makeText(UserCenterActivity.this,
							"成功清除!", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}, 2000);
			break;
		case R.id.goto_feedback:
			startActivityForResult(new Intent(this, FeedbackActivity.class), 0);
			break;
		case R.id.lin_user_us:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		case R.id.lin_user_share:
			// The click listener is removed first so repeated taps cannot start a second share. It
			// is restored either by sendShare's failure handler or by the timer set in showShare.
			if(xinlang.equals("")||weixin.equals("")||pengyou.equals("")||qq.equals("")||email.equals("")||xinxi.equals("")){
				lin_user_share.setOnClickListener(null);
				sendShare();
			}else{
				lin_user_share.setOnClickListener(null);
				showShare(false, null, false);
			}
			break;
		case R.id.lin_user_recommendapp:
			startActivity(new Intent(this, RecommendAppActivity.class));
			break;
		case R.id.btn_logout:
			initLogOutDialog();
			break;
		default:
			break;
		}

	}

	/**
	 * 设置消息推送
	 */
	private void sendPushMessage(final int push) {
		PathMap map = new PathMap();
		map.put("model", "members");
		map.put("act", "editinfo");
		map.put("token", preferences.getString("_USER_TOKEN", ""));
		// mem_push is 1 for on and 0 for off, which matches the b_push convention.
		map.put("mem_push", push);
		httpKit_push.get("api/api.php", map,
				new HttpPathMapResp() {

					@Override
					public void success(PathMap result) {
						// Local state changes only after the server confirms. JPush is then
						// resumed or stopped so that the device matches the server setting.
						b_push = push;
						if(push==1){
							img_push.setImageResource(R.drawable.shezhi_01);
							JPushInterface.resumePush(getApplicationContext());
						}
						else{
							img_push.setImageResource(R.drawable.shezhi_02);
							JPushInterface.stopPush(getApplicationContext());
						}
					}

					@Override
					public void fail(HttpError result) {
						Toast toast = Toast.makeText(UserCenterActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});

	}

	/**
	 * 获取分享内容并分享
	 */
	private void sendShare() {
		PathMap map = new PathMap();
		map.put("model", "product");
		map.put("act", "share");
		// Requests the six share texts with no token. They stay cached in fields, so later taps
		// skip this call.
		httpKit_share.get(UserCenterActivity.this, "api/api.php", map,
				new HttpPathMapResp() {

					@Override
					public void success(PathMap result) {
						// All six fields are replaced and showShare runs at once. If any comes
						// back empty, the next tap will fetch again.
						PathMap data = result.getPathMap("data");
						xinlang = data.getString("xinlang");
						weixin = data.getString("weixin");
						pengyou = data.getString("pengyou");
						qq = data.getString("qq");
						email = data.getString("email");
						xinxi = data.getString("xinxi");
						showShare(false, null, false);
					}

					@Override
					public void fail(HttpError result) {
						// Restores the listener removed in onClick so the user can retry.
						lin_user_share.setOnClickListener(UserCenterActivity.this);
						Toast toast = Toast.makeText(UserCenterActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});

	}

	/**
	 * 检测版本
	 */
	private void checkVersion() {
		PathMap map = new PathMap();
		map.put("model", "version");
		map.put("act", "android");
		httpKit_version.get(UserCenterActivity.this, "api/api.php", map,
				new HttpPathMapResp() {

					@Override
					public void success(PathMap result) {
						if (result.get("data") != null) {
							PathMap map_version = result.getPathMap("data");
							// Compares the installed versionCode with the server's ver_num. For
							// example, installed 12 and server 13 opens the update dialog, while
							// 13 against 13 shows the up-to-date toast.
							if (getVersionCode(getApplicationContext()) < map_version.getInt("ver_num")){
								initVersionDialog(map_version.getString("ver_num"),map_version.getString("ver_description"),map_version.getString("ver_url"));
							} else{
								Toast toast = Toast.makeText(UserCenterActivity.this,
										"当前为最新版本!", Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						}
					}

					@Override
					public void fail(HttpError result) {
						Toast toast = Toast.makeText(UserCenterActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});

	}

	/**
	 * show() is called before the custom layout is installed on the window, because the dialog
	 * sets up its own content when first shown and would replace a layout set earlier.
	 */
	private void initVersionDialog(final String versionNum,String versionDescription,final String versionUrl) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_version);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		TextView tv_version_num = (TextView) window.findViewById(R.id.tv_version_num);
		TextView tv_version_description = (TextView) window.findViewById(R.id.tv_version_description);
		Button btn_version_up = (Button) window.findViewById(R.id.btn_version_up);
		Button btn_version_cancel = (Button) window.findViewById(R.id.btn_version_cancel);
		tv_version_num.setText(versionNum);
		tv_version_description.setText(versionDescription);
		btn_version_up.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The download target is named from the version. For example, versionNum "13"
				// gives etravel[13].apk in the external storage root. That path and the URL go to
				// UpVersionService.
				bundle.putString("appname", new File(
						Environment.getExternalStorageDirectory(), "etravel[" + versionNum
								+ "].apk")
						.getAbsolutePath());
				bundle.putString("url", versionUrl);
				startService(new Intent(getApplicationContext(),
						UpVersionService.class).putExtras(bundle));
				dialog.dismiss();
			}
		});
		btn_version_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 设置登出对话框
	 */
	private void initLogOutDialog() {
		// Same show-then-set-layout order as the version dialog. OK dismisses first and then calls
		// LoginOut, so the dialog is gone before the request starts.
		final AlertDialog dialog = new AlertDialog.Builder(this,R.style.PopDialog)
				.create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_logout);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				LoginOut();
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 拍照对话框
	 */
	private void initDialog() {
		// Button 1 picks an existing image with request code 1, and button 2 takes a photo with
		// request code 2. onActivityResult branches on these codes.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_photo);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		Button btn_photo_1 = (Button) window.findViewById(R.id.btn_photo_1);
		Button btn_photo_2 = (Button) window.findViewById(R.id.btn_photo_2);
		Button btn_photo_cancel = (Button) window
				.findViewById(R.id.btn_photo_cancel);
		btn_photo_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				intent.putExtra("return-data", true);
				startActivityForResult(intent, 1);
				dialog.dismiss();
			}
		});
		btn_photo_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera output file is written under external storage, so nothing starts
				// unless it is mounted.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Toast toast = Toast.makeText(UserCenterActivity.this,
							"没有检测到外部存储设备!", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					File photofiledir = new File(
							Environment.getExternalStorageDirectory()
									+ "/localTempImgDir");
					if (!photofiledir.exists())
						photofiledir.mkdir();
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The file name comes from the current time in milliseconds, for example
					// "123456789.png". It is kept in tempImageUri so the result handler can
					// rebuild the same path.
					tempImageUri = Calendar.getInstance().getTimeInMillis()
							+ ".png";
					File tempphoto = new File(photofiledir, tempImageUri);
					Uri u = Uri.fromFile(tempphoto);
					intent.putExtra("orientation", 0);
					// With EXTRA_OUTPUT set, the camera writes the full image to this file, and
					// the result handler reads it from there rather than from the returned intent.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
					startActivityForResult(intent, 2);
					dialog.dismiss();
				}
			}
		});
		btn_photo_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 登出
	 */
	private void LoginOut() {
		PathMap map = new PathMap();
		map.put("model", "members");
		map.put("act", "logout");
		map.put("token", preferences.getString("_USER_TOKEN", ""));
		httpKit_loginout.get(UserCenterActivity.this, "api/api.php",
				map, new HttpPathMapResp() {

					@Override
					public void success(PathMap result) {
						// On success the stored id, name and token are removed whatever the
						// message says, and the screen switches to the logged-out layout.
						Toast toast = Toast.makeText(UserCenterActivity.this,
								result.getString("message"), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						preferences.edit().remove("_USER_ID").commit();
						preferences.edit().remove("_USER_NAME").commit();
						preferences.edit().remove("_USER_TOKEN").commit();
						setUserMessage();
						scroll_user.scrollTo(0, 0);
					}

					@Override
					public void fail(HttpError result) {
						Toast toast = Toast.makeText(UserCenterActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						int status = new PathMap(result.getResponse())
								.getInt("status");
						// Status 150 on logout gives the same local cleanup as a successful
						// logout.
						if (status == 150) {
							preferences.edit().remove("_USER_ID")
									.commit();
							preferences.edit().remove("_USER_NAME")
									.commit();
							preferences.edit().remove("_USER_TOKEN")
									.commit();
							setUserMessage();
							scroll_user.scrollTo(0, 0);
						}
					}
				});

	}

	/**
	 * 处理登录、选图和拍照的返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 is the login screen. A REG result needs nothing here because onResume
		// refreshes the screen anyway, and result code 2 reopens login.
		if (requestCode == 0 && resultCode == REG) {
			// 无需处理
		} else if (requestCode == 0 && resultCode == 2) {
			startActivityForResult(new Intent(this, LoginActivity.class), 0);
		} else if (requestCode == 1 && data != null) {
			ContentResolver resolver = getContentResolver();
			try {
				Uri originalUri = data.getData();
				// 根据返回的URI找出真实的路径，根据路径查询原始图片旋转的角度和parseBitmap
				Bitmap bitmap = rotaingImageView(
						readPictureDegree(getRealPathFromURI(originalUri)),
						ThumbnailUtils
								.extractThumbnail(
										MediaStore.Images.Media.getBitmap(
												resolver, originalUri), 200,
										200, ThumbnailUtils.OPTIONS_RECYCLE_INPUT));
				bitmap_head = bitmap;
				img_userhead.setImageBitmap(ImageUtil.toRoundBitmap(bitmap));
				upLoadUserHead();
			} catch (FileNotFoundException e) {
				Toast.makeText(UserCenterActivity.this, "选择图片失败,没有找到文件!", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (IOException e) {
				Toast.makeText(UserCenterActivity.this, "选择图片失败,读取文件失败!", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		} else if (requestCode == 2) {
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/localTempImgDir/" + tempImageUri);
			ContentResolver resolver = getContentResolver();
			try {
				Uri originalUri = Uri.parse(MediaStore.Images.Media
						.insertImage(resolver, file.getAbsolutePath(), null,
								null));
				Bitmap bitmap = rotaingImageView(
						readPictureDegree(getRealPathFromURI(originalUri)),
						ThumbnailUtils
								.extractThumbnail(
										MediaStore.Images.Media.getBitmap(
												resolver, originalUri), 200,
										200, ThumbnailUtils.OPTIONS_RECYCLE_INPUT));
				bitmap_head = bitmap;
				img_userhead.setImageBitmap(ImageUtil.toRoundBitmap(bitmap));
				upLoadUserHead();
			} catch (FileNotFoundException e) {
				Toast toast = Toast.makeText(UserCenterActivity.this,
						"拍照失败,没有找到文件!", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				e.printStackTrace();
			} catch (IOException e) {
				Toast toast = Toast.makeText(UserCenterActivity.this,
						"拍照失败,读取文件失败!", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取文件真实路径
	 * 
	 * @param contentUri
	 * @return
	 */
	private String getRealPathFromURI(Uri contentUri) {
		// Queries only the DATA column. loadInBackground runs synchronously on the calling thread,
		// and the path comes from the first row.
		String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(UserCenterActivity.this,
				contentUri, proj, null, null, null);
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}

	/**
	 * 读取照片旋转角度
	 * 
	 * @param path
	 * @return
	 */
	private static int readPictureDegree(String path) {
		// Stays 0 when the tag is missing, is normal or flipped, or when ExifInterface throws. For
		// example, ORIENTATION_ROTATE_90 gives 90.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 将图片转换成字节数组
	 * 
	 * @param bm
	 * @return
	 */
	private byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * 旋转图片
	 * 
	 * @param angle
	 * @param bitmap
	 * @return Bitmap
	 */
	private static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		// 旋转图片 动作
		Matrix matrix = new Matrix();
		// The rotation is applied while copying, with filtering on. A 200x200 thumbnail keeps its
		// size for 90, 180 or 270 degrees.
		matrix.postRotate(angle);
		// 创建新的图片 (with no rotation it may be the same bitmap, which is then kept)
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// After a real rotation the input thumbnail is no longer needed and is recycled to free
		// its pixels.
		if (resizedBitmap != bitmap && bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		return resizedBitmap;
	}

	/**
	 * 判断是否登陆，设置数据
	 */
	private void setUserMessage() {
		// Login state is decided by the stored user id, not the token. Each visit while logged in
		// fetches fresh center data.
		if (!preferences.getString("_USER_ID", "").equals("")) {
			lin_login_no.setVisibility(View.GONE);
			tv_username.setVisibility(View.VISIBLE);
			tv_username.setText(preferences.getString("_USER_NAME", ""));
			btn_logout.setVisibility(View.VISIBLE);
			btn_logout.setOnClickListener(this);
			getUserCenter();  
		} else {
			// Resets everything getUserCenter may have filled: the avatar goes back to the default
			// and both badges are hidden.
			img_userhead.setImageResource(R.drawable.wodezhanghao_03);
			tv_user_collection_num.setVisibility(View.INVISIBLE);
			tv_user_remind_num.setVisibility(View.INVISIBLE);
			lin_login_no.setVisibility(View.VISIBLE);
			tv_username.setVisibility(View.GONE);
			tv_username.setText("");
			btn_logout.setVisibility(View.GONE);
			// The listener is detached so the hidden logout button cannot fire.
			btn_logout.setOnClickListener(null);
		}
	}

	/**
	 * 发送头像
	 */
	private void upLoadUserHead() {
		PathMap map = new PathMap();
		map.put("model", "members");
		map.put("act", "edithead");
		map.put("token", preferences.getString("_USER_TOKEN", ""));
		// The file field is added only when a bitmap exists. Its name comes from Math.random with
		// %f, for example "0.482913.png".
		if (bitmap_head != null) {
			HttpFile httpFile_head = new HttpFile();
			httpFile_head.setFileName(String.format("%f.png", Math.random()));
			httpFile_head.setContent(this);
			httpFile_head.setFileContent(Bitmap2Bytes(bitmap_head));
			map.put("fileField", httpFile_head);
		}
		// Sent as a POST, because the map may carry the binary file field.
		httpKit_head.post(UserCenterActivity.this,
				"api/api.php", map, new HttpPathMapResp() {

					@Override
					public void success(PathMap result) {
						// 提示修改成功
						Toast toast = Toast.makeText(UserCenterActivity.this,
								result.getString("message"), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}

					@Override
					public void fail(HttpError result) {
						Toast toast = Toast.makeText(UserCenterActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						int status = new PathMap(result.getResponse())
								.getInt("status");
						if (status == 150) {
							preferences.edit().remove("_USER_ID")
									.commit();
							preferences.edit().remove("_USER_NAME")
									.commit();
							preferences.edit().remove("_USER_TOKEN")
									.commit();
							setUserMessage();
							scroll_user.scrollTo(0, 0);
						}
					}
				});
	}

	/**
	 * 删除文件中所有文件
	 * 
	 * @param directory
	 */
	private static void deleteFilesByDirectory(File directory) {
		// Returns quietly for null, missing or non-directory input. Only direct entries are
		// deleted, and File.delete on a non-empty subdirectory returns false, so nested files
		// stay.
		if (directory == null || !directory.exists() || !directory.isDirectory())
			return;
		for (File item : directory.listFiles()) {
			item.delete();
		}
	}

	// 分享
	private Handler handler;
	/**
	 * Values for Message.what that the share callbacks post to handler and handleMessage reads.
	 */
	private static final int MSG_SMSSDK_CALLBACK = 1;
	private static final int MSG_AUTH_CANCEL = 2;
	private static final int MSG_AUTH_ERROR = 3;
	private static final int MSG_AUTH_COMPLETE = 4;

	private void showShare(boolean silent, String platform, boolean captureView) {
		// Restores the share click listener after 1 second, which limits how often a share can be
		// started.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				lin_user_share.setOnClickListener(UserCenterActivity.this);
			}
		}, 1000);
		final OnekeyShare oks = new OnekeyShare();
		oks.setTitle("E旅行");
		oks.setTitleUrl("http://www.travelapp.example/APP/");
		oks.setText(xinlang);
		// The bundled icon asset is copied to Etravel/icon.png on external storage so the share
		// kit receives a local image path. That path is set below even if the copy fails.
		AssetManager manager = getAssets();
		InputStream is;
		try {
			is = manager.open("icon.png");
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			File f = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()+ File.separator + "Etravel"+ File.separator + "icon.png");
			FileOutputStream fOut = null;
			try {
				f.getParentFile().mkdirs();
				f.createNewFile();
				fOut = new FileOutputStream(f);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (fOut != null) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				try {
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		oks.setImagePath(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + "Etravel"+ File.separator + "icon.png");
		oks.setImageUrl("http://www.travelapp.example/APP/");
		oks.setUrl("http://www.travelapp.example/APP/");
		oks.setSilent(silent);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		// A null platform lets the user choose from the share list.
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.disableSSOWhenAuthorize();
		// Results become messages on handler, and handleMessage shows the toasts. Email and SMS
		// completions post nothing, so they never show a success toast.
		oks.setCallback(new PlatformActionListener() {
			
			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
				Message msg = new Message();
				msg.what = MSG_AUTH_ERROR;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
				if(!arg0.getName().equals(Email.NAME) && !arg0.getName().equals(ShortMessage.NAME)){
					Message msg = new Message();
					msg.what = MSG_AUTH_COMPLETE;
					handler.sendMessage(msg);
				}
			}
			
			@Override
			public void onCancel(Platform arg0, int arg1) {
				
			}
		});
		// Picks the cached text for each platform; WechatMoments gets its text as the title. For
		// SMS the URLs and images are cleared so that only the xinxi text is sent.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				
				if (platform.getName().equals(SinaWeibo.NAME)) {
					paramsToShare.setText(xinlang);
				} else if (platform.getName().equals(Wechat.NAME)) {
					paramsToShare.setText(weixin);
				} else if (platform.getName().equals(WechatMoments.NAME)) {
					paramsToShare.setTitle(pengyou);
				}else if (platform.getName().equals(QQ.NAME)) {
					paramsToShare.setText(qq);
				}else if (platform.getName().equals(Email.NAME)) {
					paramsToShare.setTitle("旅游必备应用【穷游折扣】分享给你");
					paramsToShare.setText(email);
				}else if (platform.getName().equals(ShortMessage.NAME)) {
					paramsToShare.setText(null);
					paramsToShare.setText(xinxi);
					paramsToShare.setUrl(null);
					paramsToShare.setTitleUrl(null);
					paramsToShare.setImagePath(null);
					paramsToShare.setImageUrl(null);
				}
			}
		});
		oks.show(this);

	}
	@Override
	protected void onResume() {
		// Runs on first display and on every return from login, profile or other screens, so the
		// login state and counts are re-read each time.
		super.onResume();
		setUserMessage();
	}

	/**
	 * 获取APP版本号
	 * 
	 * @param context
	 * @return
	 */
	private int getVersionCode(Context context) {
		// Stays 0 if the package lookup fails, so any positive server ver_num would then open the
		// update dialog.
		int versionCode = 0;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Only the error and complete codes produce a toast. Returning false reports the message
		// as not handled here.
		switch (msg.what) {
		case MSG_AUTH_CANCEL:
		break;
		case MSG_AUTH_ERROR:
			Toast.makeText(this, "分享失败!", Toast.LENGTH_SHORT).show();
			break;
		case MSG_AUTH_COMPLETE:
			Toast.makeText(this, "分享成功!", Toast.LENGTH_SHORT).show();
			break;
		}
		return false;
	}
	
}
