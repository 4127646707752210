/*
 * Shows the user's message screen with two tabs: a paged, pull-to-refresh list of messages fetched
 * from api/api.php, and a web view of the forum message page opened with the stored user token.
 * findView wires the views and listeners and selects the list tab, then onCreate calls initList
 * for page one. The list, PB_page and total are shared by the loader, the refresh listener and the
 * last-item listener, so the next page is only requested while PB_page is below the page count
 * derived from total. Tapping an unread row calls initDian to mark it read on the server.
 */
package com.ralterex.etravel.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app1580.activity.BaseActivity;
import com.app1580.kits.Apps;
import com.app1580.kits.http.HttpError;
import com.app1580.kits.http.HttpKit;
import com.app1580.kits.http.HttpKit.PLATFORM;
import com.app1580.kits.http.HttpPathMapResp;
import com.app1580.util.PathMap;
import com.ralterex.etravel.R;
import com.ralterex.etravel.adapter.RemindAdapter;
import com.ralterex.etravel.special.DetailActivity;
import com.ralterex.etravel.util.Common;
import com.ralterex.etravel.util.ProgressWebView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的消息界面
 */
public class MyRemindActivity extends BaseActivity implements OnClickListener{
	/**
	 * Rows shown by adapter; pages are appended in order and each row gains an "is_open" flag that
	 * the click handler toggles.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	private SharedPreferences preferences;
	private PullToRefreshListView listview_mymessage;
	private RemindAdapter adapter;

	private TextView tv_collect_1;
	private TextView tv_collect_2;
	private View view_collect_1;
	private View view_collect_2;
	private LinearLayout lin_collect;

	private ProgressWebView webView_1;
	private TextView tv_top_title;
	private TextView tv_top_send;
	private ImageView img_top_back;

	/**
	 * Used for the list pages, while httpKit2 is used for the read-mark requests sent by initDian.
	 */
	private HttpKit httpKit = HttpKit.create(PLATFORM.OTHER);
	private HttpKit httpKit2 = HttpKit.create(PLATFORM.OTHER);
	
	/**
	 * One-based page number sent as PB_page; total is the row count from the last response, with 0
	 * meaning unknown or none.
	 */
	private int PB_page=1;
	private int total=0;
	private int page_size=10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myremind);
		findView();
		
		initList();
	}

	/**
	 * 打点
	 */
	private void initDian(String url,final int position) {
		// The logged URL always shows the version suffix, even when the request below is sent
		// without it.
		Log.e("ylh",url+"&version="+getDevice());
		// The device id is appended only when no user token is stored.
		if (preferences.getString("_USER_TOKEN", "")==null 
				|| "".equals(preferences.getString("_USER_TOKEN", "")) ) {
			url=url+"&version="+getDevice();
		}
		httpKit2.get(url, null, new HttpPathMapResp() {

			@Override
			public void success(PathMap result) {
				// Marks the row read locally so the adapter redraws it without reloading the list.
				list.get(position).put("ts_read", 1);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void fail(HttpError result) {
				Log.v("fail", result.toString());
				Toast toast = Toast.makeText(MyRemindActivity.this, result.getMessage(),Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}
	
	/**
	 * 初始化控件
	 */
	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());

		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_send = (TextView) findViewById(R.id.tv_top_send);
		tv_top_send.setOnClickListener(this);
		img_top_back = (ImageView) findViewById(R.id.img_top_back);
		img_top_back.setVisibility(View.VISIBLE);

		tv_top_title.setText("我的消息");
		img_top_back.setOnClickListener(this);

		tv_collect_1 = (TextView) findViewById(R.id.tv_collect_1);
		tv_collect_1.setOnClickListener(this);
		view_collect_1 = findViewById(R.id.view_collect_1);
		tv_collect_2 = (TextView) findViewById(R.id.tv_collect_2);
		tv_collect_2.setOnClickListener(this);
		view_collect_2 = findViewById(R.id.view_collect_2);
		lin_collect = (LinearLayout) findViewById(R.id.lin_collect);

		webView_1 = (ProgressWebView) findViewById(R.id.webView_1);
		webView_1.getSettings().setJavaScriptEnabled(true);
		webView_1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView_1.getSettings().setLoadWithOverviewMode(true);
        webView_1.getSettings().setUseWideViewPort(true);
        webView_1.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads inside this same view and true stops it from leaving the app;
				// links to the forum login page are dropped and nothing loads.
				if(!url.contains("member.php?mod=logging&action=login")){
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
        });
		// The stored token is placed in the query string so the forum page opens for this user.
		webView_1.loadUrl(Apps.apiUrl()
				+"gobbs.php?token="+preferences.getString("_USER_TOKEN", "")+
				"&goto=message");

		listview_mymessage=(PullToRefreshListView)findViewById(R.id.listview_mymessage);
		final ListView listview = listview_mymessage.getRefreshableView();
		adapter=new RemindAdapter(this, list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's item id is used as the index into list, and the read-mark request
				// goes out only when ts_read is 0.
				if(list.get((int) parent.getAdapter().getItemId(position)).getInt("ts_read")==0){
					initDian(list.get((int) parent.getAdapter().getItemId(position)).getString("click"),
							(int) parent.getAdapter().getItemId(position));
				}
				// Rows of type "tj" open the detail page for tj_cpid; others show their title and
				// content, or expand and collapse in place when they carry a link_web.
				if(list.get((int) parent.getAdapter().getItemId(position)).getString("ts_type").equals("tj")){
					startActivity(new Intent(MyRemindActivity.this,
							DetailActivity.class).putExtra(
							"id_web_trip",
							list.get((int) parent.getAdapter().getItemId(position)).getString("tj_cpid")));
				}else{
					String link_web=list.get((int) parent.getAdapter().getItemId(position)).getString("link_web");
					if(link_web == null || "".equals(link_web.trim())){
						startActivity(new Intent(MyRemindActivity.this,
							InfromationDetailActivity.class).putExtra(
							"title",
							list.get((int) parent.getAdapter().getItemId(position)).getString("ts_title")).putExtra(
									"content",
									list.get((int) parent.getAdapter().getItemId(position)).getString("ts_content")));
					
					}else{
						// Flips is_open, which initList set to false for every loaded row.
						if(list.get((int) parent.getAdapter().getItemId(position)).getBoolean("is_open")){
							list.get((int) parent.getAdapter().getItemId(position)).put("is_open", false);
							}else{
								list.get((int) parent.getAdapter().getItemId(position)).put("is_open", true);
							}
							adapter.notifyDataSetChanged();
						}
					}
				
			}
		});
		
		// Set a listener to be invoked when the list should be refreshed.
		listview_mymessage.setOnRefreshListener(new OnRefreshListener<ListView>() {
		    @Override
		    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		    	// Resets paging to page one and empties the list before reloading, so the new page
		    	// does not add to old rows.
		    	PB_page=1;
		    	total=0;
		    	list.clear();
				adapter.notifyDataSetChanged();
		    	initList();
		    }
		});
		listview_mymessage.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				// Page count is total divided by page_size, rounded up: total 23 gives i=2, j=1,
				// three pages, so at PB_page 3 nothing loads; total 20 gives two pages.
				if(!(total==0)){
					int i=total/page_size;
					int j=total%page_size==0?0:1;
					if((i+j)==PB_page){
						Log.v("load", "no");
					}else{
						Log.v("load", "ok");
						PB_page=PB_page+1;
						initList();
					}
				}else{
					Log.v("load", "no");
				}
			}
		});

		// Opens on the message list tab.
		changeBtn(0);
	}

	/**
	 * 初始化列表数据
	 */
	private void initList() {
		PathMap m = new PathMap();
		m.put("model", "version");
		m.put("act", "mymessage");
		// Sends the stored push id, user id, current page and device id.
		m.put("usertokenArr", preferences.getString("_USER_PUSH_ID", ""));
		m.put("mem_id", preferences.getString("_USER_ID", ""));
		m.put("PB_page", PB_page);
		m.put("version",getDevice());

		httpKit.get(this, "api/api.php", m, new HttpPathMapResp() {

			@Override
			public void success(PathMap result) {
				Log.e("ylh",result.json());
				listview_mymessage.onRefreshComplete();
				// A blank "data" value means no rows; otherwise the new rows are appended and only
				// those from index loaded onward get is_open false, so rows already shown keep
				// their state.
				if(!result.get("data").toString().trim().equals("")){
					int loaded = list.size();
					list.addAll(result.getList("data", PathMap.class));
					for (int i = loaded; i < list.size(); i++) {
						list.get(i).put("is_open", false);
					}
					adapter.notifyDataSetChanged();
				}
				// An empty list after the response shows the stored _USER_TOAST text, or the
				// built-in default when none is stored.
				if(list.size()==0){
					Toast toast = Toast.makeText(MyRemindActivity.this, preferences.getString("_USER_TOAST", "暂无相关信息"),Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				// Saved after every success so the last-item listener can tell whether more pages
				// remain.
				total=result.getInt("total");
			}

			@Override
			public void fail(HttpError result) {
				// Ends the pull-to-refresh spinner on failure too; status "203" only suppresses
				// the toast.
				listview_mymessage.onRefreshComplete();
				Toast toast = Toast.makeText(MyRemindActivity.this, result.getMessage(),Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				if(!result.getStatus().equals("203")){
					toast.show();
				}
			}
		});

	}

	private void changeBtn(int Index) {
		// Hides every tab part first so each call shows exactly one set: 0 gives the list with its
		// underline and hides the send button, 1 gives the web view with the send button; any
		// other index leaves both hidden.
		view_collect_1.setVisibility(View.INVISIBLE);
		view_collect_2.setVisibility(View.INVISIBLE);
		lin_collect.setVisibility(View.GONE);
		webView_1.setVisibility(View.GONE);
		switch (Index) {
		case 0:
			this.tv_top_send.setVisibility(View.GONE);
			view_collect_1.setVisibility(View.VISIBLE);
			lin_collect.setVisibility(View.VISIBLE);
			break;
		case 1:
			this.tv_top_send.setVisibility(View.VISIBLE);
			view_collect_2.setVisibility(View.VISIBLE);
			webView_1.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_top_back:
			onBackPressed();
			break;
		case R.id.tv_collect_1:
			changeBtn(0);
			break;
		case R.id.tv_collect_2:
			changeBtn(1);
			break;
		case R.id.tv_top_send:
			// Opens the forum's send-message page, passing the token in the URL.
			startActivity(new Intent(this,SendMessageActivity.class).putExtra("url", Apps.apiUrl()+"gobbs.php?token="+preferences.getString("_USER_TOKEN", "")+"&goto=sendmessage"));
			break;
		default:
			break;
		}
	}
	
	/**
	 * 返回设备id
	 * @return
	 */
	private String getDevice(){
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
}
