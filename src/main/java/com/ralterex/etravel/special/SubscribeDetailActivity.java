/*
 * Shows the products that match one subscription, fetched page by page from "api/api.php" with act
 * "search" and the subscription's dy_id, under a header row built from the extras passed by the
 * list screen. findView reads those extras and wires the list; initTop then builds the header;
 * getList appends one page of rows. PB_page and total drive paging: pull-to-refresh restarts at
 * page 1, and reaching the last item asks for the next page until the page count derived from
 * total is reached. If the update screen returns 1, this screen passes 1 back with setResult and
 * closes.
 */
package com.ralterex.etravel.special;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app1580.activity.BaseActivity;
import com.app1580.kits.http.HttpError;
import com.app1580.kits.http.HttpKit;
import com.app1580.kits.http.HttpKit.PLATFORM;
import com.app1580.kits.http.HttpPathMapResp;
import com.app1580.util.PathMap;
import com.ralterex.etravel.R;
import com.ralterex.etravel.adapter.SpecialAdapter;
import com.ralterex.etravel.util.Common;
import com.ralterex.etravel.util.ImageUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SubscribeDetailActivity extends BaseActivity implements
		OnClickListener {
	private TextView tv_top_title, tv_top_update;
	private ImageView img_top_back;
	private PullToRefreshListView listview_subscribe;
	private SharedPreferences preferences;
	private List<PathMap> list = new ArrayList<PathMap>();
	private SpecialAdapter adapter;
	private Bundle bundle;
	private ImageView img_logo;
	private TextView tv_logo_type, tv_subscribe_title, tv_subscribe_time,
			tv_subscribe_num;

	/**
	 * These defaults are overwritten in findView. Bundle.getString returns null for a missing key,
	 * so the string calls in initTop expect every key to be supplied.
	 */
	private String api = "", img = "", type = "", cfd = "",
			mdd = "", lxdate_str = "",lxdate_start = "",lxdate_end = "";
	private String dy_id = "",type_id = "",cfd_id = "",mdd_id = "",num = "";
	private HttpKit httpKit = HttpKit.create(PLATFORM.OTHER);

	/**
	 * 1-based number of the page last requested, sent as "PB_page".
	 */
	private int PB_page = 1;
	/**
	 * Row count reported by the last successful search; 0 stops paging.
	 */
	private int total = 0;
	/**
	 * Used only to turn total into a page count; it is never sent to the server.
	 */
	private int page_size = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscribe_detail);
		findView();
		// Must follow findView, which fills the fields and the list view that the header uses.
		initTop();
		getList();
	}

	private void initTop() {
		View view = View.inflate(getApplicationContext(),
				R.layout.item_subscribe, null);
		tv_logo_type = (TextView) view.findViewById(R.id.tv_logo_type);
		img_logo = (ImageView) view.findViewById(R.id.img_logo);
		tv_subscribe_title = (TextView) view
				.findViewById(R.id.tv_subscribe_title);
		tv_subscribe_time = (TextView) view
				.findViewById(R.id.tv_subscribe_time);
		tv_subscribe_num = (TextView) view.findViewById(R.id.tv_subscribe_num);

		tv_logo_type.setText(type);
		// The title is "cfd-mdd" when both are non-blank, otherwise whichever one is non-blank; if
		// both are blank the layout's own text stays.
		if (!cfd.trim().equals("") && !mdd.trim().equals("")) {
			tv_subscribe_title.setText(cfd + "-" + mdd);
		} else if (!cfd.trim().equals("")) {
			tv_subscribe_title.setText(cfd);
		} else if (!mdd.trim().equals("")) {
			tv_subscribe_title.setText(mdd);
		}
		tv_subscribe_time.setText(lxdate_str);
		tv_subscribe_num.setText(num);
		img_logo.setTag(img);
		// A blank URL, or one containing "nophoto", shows the bundled icon instead of loading
		// through the image cache.
		if (img.contains("nophoto") || img.equals("")) {
			img_logo.setImageResource(R.drawable.icon_3_1);
		} else {
			ImageUtil.IMAGE_SD_CACHE.get(img, img_logo);
		}

		// The header takes list position 0, which is why the item click handler maps positions
		// through the adapter's item id.
		listview_subscribe.getRefreshableView().addHeaderView(view);
		adapter.notifyDataSetChanged();
	}

	private void getList() {
		PathMap params = new PathMap();
		params.put("model", "product");
		params.put("act", "search");
		params.put("mem_id", preferences.getString("_USER_ID", ""));
		params.put("dy_id", dy_id);
		params.put("PB_page", PB_page);
		httpKit.get(SubscribeDetailActivity.this, "api/api.php", params,
				new HttpPathMapResp() {

					@Override
					public void success(PathMap result) {
						listview_subscribe.onRefreshComplete();
						// New rows are appended after those of earlier pages.
						if (!result.get("data").toString().trim().equals("")) {
							list.addAll(result.getList("data", PathMap.class));
							adapter.notifyDataSetChanged();
						}
						if(list.size()==0){
							Toast toast = Toast.makeText(SubscribeDetailActivity.this, preferences.getString("_USER_TOAST", "暂无相关信息"), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
						// Updated on each success and read by the last-item listener to decide
						// whether more pages exist.
						total = result.getInt("total");
					}

					@Override
					public void fail(HttpError result) {
						listview_subscribe.onRefreshComplete();
						// Undoes the increment made by the last-item listener, so the next scroll
						// to the end requests the same page again; page 1 stays 1.
						if (PB_page != 1) {
							PB_page--;
						} else {
							PB_page = 1;
						}
						Toast toast = Toast.makeText(SubscribeDetailActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});

	}

	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		bundle = getIntent().getExtras();
		api = bundle.getString("api");
		type = bundle.getString("type");
		img = bundle.getString("img");
		cfd = bundle.getString("cfd");
		mdd = bundle.getString("mdd");
		dy_id = bundle.getString("dy_id");
		lxdate_str = bundle.getString("lxdate_str");
		lxdate_start = bundle.getString("lxdate_start");
		lxdate_end = bundle.getString("lxdate_end");
		type_id = bundle.getString("type_id");
		cfd_id = bundle.getString("cfd_id");
		mdd_id = bundle.getString("mdd_id");
		num = bundle.getString("num");

		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setVisibility(View.VISIBLE);
		tv_top_title.setText("订阅产品列表");
		img_top_back = (ImageView) findViewById(R.id.img_top_back);
		img_top_back.setVisibility(View.VISIBLE);
		img_top_back.setOnClickListener(this);
		tv_top_update = (TextView) findViewById(R.id.tv_top_update);
		tv_top_update.setVisibility(View.VISIBLE);
		tv_top_update.setOnClickListener(this);

		listview_subscribe = (PullToRefreshListView) findViewById(R.id.listview_subscribe);
		ListView listview = listview_subscribe.getRefreshableView();

		adapter = new SpecialAdapter(SubscribeDetailActivity.this, list);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// header views report a negative item id
				if((int)parent.getAdapter().getItemId(position)>=0){
					// As in the list screen, the adapter's item id is used as the index into list.
					startActivity(new Intent(SubscribeDetailActivity.this,
							DetailActivity.class).putExtra("id_web_trip",
							list.get((int)parent.getAdapter().getItemId(position)).getString(
									"id_web_trip")));
				}
			}
		});

		listview_subscribe.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resets to page 1 and clears before fetching, because getList appends.
				PB_page = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				getList();
			}
		});
		listview_subscribe.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if (total != 0) {
					// Ceiling division. With total 25 and page_size 10, this gives 2 + 1 = 3
					// pages; with total 20 it gives 2.
					int count = (total / page_size)
							+ (total % page_size == 0 ? 0 : 1);
					if (count == PB_page) {
						Log.v("load", "no");
					} else {
						Log.v("load", "ok");
						// The page number rises before the request is sent; the fail callback in
						// getList rolls it back.
						PB_page++;
						adapter.notifyDataSetChanged();
						getList();
					}
				} else {
					Log.v("load", "no");
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_top_back:
			onBackPressed();
			break;
		case R.id.tv_top_update:
			// Passes the subscription's ids, labels and date range to SubscribeTypeUpdateActivity
			// under request code 0.
			Bundle bundle = new Bundle();
			bundle.putString("dy_id", dy_id);
			bundle.putString("type_id", type_id);
			bundle.putString("cfd_id", cfd_id);
			bundle.putString("mdd_id", mdd_id);
			bundle.putString("type", type);
			bundle.putString("cfd", cfd);
			bundle.putString("mdd", mdd);
			bundle.putString("lxdate_start", lxdate_start);
			bundle.putString("lxdate_end", lxdate_end);
			startActivityForResult(new Intent(this,SubscribeTypeUpdateActivity.class).putExtras(bundle), 0);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards result 1 to SubscribeActivity, which then reloads its list, and closes this
		// screen.
		if(requestCode == 0 && resultCode == 1){
			setResult(1);
			finish();
		}
	}
	
}
