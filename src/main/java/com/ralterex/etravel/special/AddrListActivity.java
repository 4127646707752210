/*
 * Lists products for the trip id passed in the intent, paging through "api/api.php" search results
 * ten rows per page. getList requests the page in PB_page and appends its rows to list, which the
 * adapter shows directly. Pull-to-refresh resets to page 1 and clears list first. Reaching the
 * last row advances PB_page while pages remain according to the server's total. Tapping a row
 * opens DetailActivity with that row's id_web_trip.
 */
package com.ralterex.etravel.special;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app1580.activity.BaseActivity;
import com.app1580.kits.http.HttpError;
import com.app1580.kits.http.HttpKit;
import com.app1580.kits.http.HttpPathMapResp;
import com.app1580.util.PathMap;
import com.ralterex.etravel.R;
import com.ralterex.etravel.adapter.SpecialAdapter;
import com.ralterex.etravel.util.Common;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class AddrListActivity extends BaseActivity implements View.OnClickListener{
	private List<PathMap> list = new ArrayList<PathMap>();
	private TextView tv_top_title;
	private ImageView img_top_back;
	private SpecialAdapter adapter;
	private PullToRefreshListView listview_subscribe;
	private SharedPreferences preferences;
	private HttpKit httpKit_search = HttpKit.create(HttpKit.PLATFORM.OTHER);
	/**
	 * Filled from the "trip_fid" extra in findView. onCreate calls findView before getList, so the
	 * first request already carries it.
	 */
	private String trip_fid="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addr);
		findView();
		getList();
	}
	/**
	 * PB_page is the 1-based page to request next, total is the count from the last response, and
	 * page_size is used only to work out the page count, so it has to match the server's page
	 * size.
	 */
	private int PB_page = 1;
	private int total = 0;
	private int page_size = 10;
	private void getList() {
		PathMap p = new PathMap();
		p.put("model", "product");
		p.put("act", "search");
		p.put("trip_fid", trip_fid);
		p.put("PB_page", PB_page);
		p.put("hotname", 1);
		httpKit_search.get(this, "api/api.php", p, new HttpPathMapResp() {

			@Override
			public void success(PathMap result) {
				// The refresh spinner is stopped on both success and failure.
				listview_subscribe.onRefreshComplete();
				// A blank "data" value leaves the rows unchanged, though total is still read
				// below.
				if(!result.get("data").toString().trim().equals("")){
					list.addAll(result.getList("data", PathMap.class));
					// The toast shows only when the list is still empty after adding, i.e. the
					// first page brought no rows. Its text comes from the stored "_USER_TOAST", or
					// a default when that is missing.
					if (list.size() == 0) {
						Toast toast = Toast.makeText(AddrListActivity.this, preferences.getString("_USER_TOAST", "暂无相关信息"), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					adapter.notifyDataSetChanged();
				}
				// When total is 0, the last-item listener never requests more pages.
				total = result.getInt("total");

			}

			@Override
			public void fail(HttpError result) {
				listview_subscribe.onRefreshComplete();
				Toast toast = Toast.makeText(AddrListActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

		});
	}

	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());
		trip_fid = getIntent().getStringExtra("trip_fid");

		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setVisibility(View.VISIBLE);
		tv_top_title.setText(getIntent().getStringExtra("title"));
		img_top_back = (ImageView) findViewById(R.id.img_top_back);
		img_top_back.setVisibility(View.VISIBLE);
		img_top_back.setOnClickListener(this);
		listview_subscribe = (PullToRefreshListView) findViewById(R.id.listview_subscribe);
		ListView listview = listview_subscribe.getRefreshableView();
		adapter = new SpecialAdapter(getApplicationContext(), list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(AddrListActivity.this, DetailActivity.class).putExtra("id_web_trip", list.get((int) parent.getAdapter().getItemId(position)).getString("id_web_trip")));
			}
		});
		
        listview_subscribe.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The page is reset and the list cleared before the request, so the fresh first
				// page replaces the old rows instead of being appended to them.
				PB_page = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				getList();
			}
        });
        listview_subscribe.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {

				if (total != 0) {
					// 总页数 = 整页数 + 余下不足一页的部分
					int temp = total / page_size;
					int ye = total % page_size == 0 ? 0 : 1;
					if ((temp + ye) == PB_page) {
						Log.v("load", "no");
					} else {
						Log.v("load", "ok");

						PB_page = PB_page + 1;
						// The next page is added after the rows already shown.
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
		default:
			break;
		}
	}

}
