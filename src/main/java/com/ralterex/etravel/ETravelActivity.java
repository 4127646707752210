/*
 * Hosts four child activities as tabs of a TabHost and drives them from a custom bar of four
 * clickable layouts instead of the default tab indicators. Setup runs from onCreate through
 * findView, which binds the bar views, builds one Intent per tab, registers the tabs by tag and
 * highlights the first. Each bar click switches the tab by the same tag string and restyles the
 * bar through initBtn. The back key is intercepted so the activity finishes only when it is
 * pressed twice within two seconds.
 */
package com.ralterex.etravel;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.app1580.kits.http.HttpKit;
import com.ralterex.etravel.book.BookActivity;
import com.ralterex.etravel.question.QuestionActivity;
import com.ralterex.etravel.special.SpecialActivity;
import com.ralterex.etravel.user.UserCenterActivity;
import com.ralterex.etravel.util.Common;

public class ETravelActivity extends TabActivity implements View.OnClickListener{
	private Intent intent_1 = null;
	private Intent intent_2 = null;
	private Intent intent_3 = null;
	private Intent intent_4 = null;
	private TabHost tabHost = null;
	
	private LinearLayout lin_tab_1 =null;
	private ImageView img_tab_1 =null;
	private TextView tv_tab_1 =null;
	
	private	LinearLayout lin_tab_2 =null;
	private ImageView img_tab_2 =null;
	private TextView tv_tab_2 =null;
	
	private	LinearLayout lin_tab_3 =null;
	private	ImageView img_tab_3 =null;
	private	TextView tv_tab_3 =null;

	
	private	LinearLayout lin_tab_4 =null;
	private	ImageView img_tab_4 =null;
	private	TextView tv_tab_4 =null;

	
	/**
	 * Set by the first back press and cleared by a delayed runnable 2000 ms later; while it is
	 * true, the next back press finishes the activity.
	 */
	private boolean mFinishCount;
	private Resources resources =null;
	private HttpKit httpKit = HttpKit.create(HttpKit.PLATFORM.OTHER);
	private SharedPreferences preferences;
	
	/**
	 * Created as a field, so it binds to the thread that constructs the activity; messages sent
	 * from the back-key thread make finish() run there.
	 */
	private Handler finishHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_etravel);
		findView();
	}	
	
	/**
	 * Resets all four icons and labels to their unchecked look, then marks only the tab numbered
	 * index (1 to 4); any other value leaves the whole bar unchecked. Needs resources and the
	 * views bound in findView.
	 */
	private void initBtn(int index) {
		img_tab_1.setImageResource(R.drawable.chatejia1);
		img_tab_2.setImageResource(R.drawable.tiwenti1);
		img_tab_3.setImageResource(R.drawable.zuoyuding1);
		img_tab_4.setImageResource(R.drawable.wodezhanghao1);
		tv_tab_1.setTextColor(resources.getColor(R.color.tab_unchecked));
		tv_tab_2.setTextColor(resources.getColor(R.color.tab_unchecked));
		tv_tab_3.setTextColor(resources.getColor(R.color.tab_unchecked));
		tv_tab_4.setTextColor(resources.getColor(R.color.tab_unchecked));
					
		switch (index) {
		case 1:
			img_tab_1.setImageResource(R.drawable.chatejia2);
			tv_tab_1.setTextColor(resources.getColor(R.color.tab_checked));
			break;
		case 2:
			img_tab_2.setImageResource(R.drawable.tiwenti2);
			tv_tab_2.setTextColor(resources.getColor(R.color.tab_checked));
			break;
		case 3:
			img_tab_3.setImageResource(R.drawable.zuoyuding2);
			tv_tab_3.setTextColor(resources.getColor(R.color.tab_checked));
			break;
		case 4:
			img_tab_4.setImageResource(R.drawable.wodezhanghao2);
			tv_tab_4.setTextColor(resources.getColor(R.color.tab_checked));
			break;
		default:
			break;
		}
	}
	
	private void findView() {
		// Must be assigned before initBtn(1) at the end of this method, which reads colours from
		// it.
		resources = getResources();
		preferences = Common.getSharedPreferences(getApplicationContext());
		// Writes this default message under _USER_TOAST each time the activity is created,
		// replacing any earlier value.
		preferences.edit().putString("_USER_TOAST", "暂无相关信息").commit();
				
		img_tab_1 = (ImageView) findViewById(R.id.img_tab_1);
		tv_tab_1 = (TextView) findViewById(R.id.tv_tab_1);
		lin_tab_1 = (LinearLayout) findViewById(R.id.lin_tab_1);
		lin_tab_1.setOnClickListener(this);
		
		img_tab_2 = (ImageView) findViewById(R.id.img_tab_2);
		tv_tab_2 = (TextView) findViewById(R.id.tv_tab_2);
		lin_tab_2 = (LinearLayout) findViewById(R.id.lin_tab_2);
		lin_tab_2.setOnClickListener(this);
		
		img_tab_3 = (ImageView) findViewById(R.id.img_tab_3);
		tv_tab_3 = (TextView) findViewById(R.id.tv_tab_3);
		lin_tab_3 = (LinearLayout) findViewById(R.id.lin_tab_3);
		lin_tab_3.setOnClickListener(this);
		
		img_tab_4 = (ImageView) findViewById(R.id.img_tab_4);
		tv_tab_4 = (TextView) findViewById(R.id.tv_tab_4);
		lin_tab_4 = (LinearLayout) findViewById(R.id.lin_tab_4);
		lin_tab_4.setOnClickListener(this);
		
		intent_1 = new Intent(this, SpecialActivity.class);
		intent_2 = new Intent(this, QuestionActivity.class);
		intent_3 = new Intent(this, BookActivity.class);
		intent_4 = new Intent(this, UserCenterActivity.class);
		// The intents must exist before addTab, which sets them as the tab contents.
		tabHost = getTabHost();
		addTab();
		
		initBtn(1);
	}
	/**
	 * The tags registered here must match the strings onClick passes to setCurrentTabByTag; with a
	 * mismatch the click no longer selects that tab.
	 */
	private void addTab() {
		tabHost.addTab(tabHost.newTabSpec("查特价").setIndicator("查特价")
				.setContent(intent_1));
		tabHost.addTab(tabHost.newTabSpec("提问题").setIndicator("提问题")
				.setContent(intent_2));
		tabHost.addTab(tabHost.newTabSpec("做预定").setIndicator("做预定")
				.setContent(intent_3));
		tabHost.addTab(tabHost.newTabSpec("我的账号").setIndicator("我的账号")
				.setContent(intent_4));
	}
	
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		boolean result;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getRepeatCount() == 0) {
					if (mFinishCount == true) {
						new Thread() {
							public void run() {
								Message msg = finishHandler.obtainMessage();
								finishHandler.sendMessage(msg);
							}
						}.start();
					} else {
						mFinishCount = true;
						Toast toast = Toast.makeText(this, "再按一次退出",Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();	
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mFinishCount = false;
							}
						}, 2000);
				}
			}
		}
			result = true;
			break;
		default: {
			result = super.dispatchKeyEvent(event);
		}
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_tab_1:
			tabHost.setCurrentTabByTag("查特价");
			initBtn(1);
			break;
		case R.id.lin_tab_2:
			tabHost.setCurrentTabByTag("提问题");
			initBtn(2);		
			break;
		case R.id.lin_tab_3:
			tabHost.setCurrentTabByTag("做预定");
			initBtn(3);
			break;
		case R.id.lin_tab_4:
			tabHost.setCurrentTabByTag("我的账号");
			initBtn(4);
			break;
		default:
			break;
		}
	}
}
