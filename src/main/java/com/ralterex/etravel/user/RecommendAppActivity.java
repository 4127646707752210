/*
 * Shows a pull-to-refresh grid of recommended apps loaded from api/api.php and opens a tapped
 * app's page in APPWebActivity. onCreate builds the views, then calls getList; a pull clears the
 * shared list and calls getList again, so the grid always holds one full response and there is no
 * paging.
 */
package com.ralterex.etravel.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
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
import com.ralterex.etravel.adapter.RecommendAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

public class RecommendAppActivity extends BaseActivity implements OnClickListener{
	private TextView tv_top_title;
	private ImageView img_top_back;
	/**
	 * Backing data for adapter; getList appends to it, so it must be cleared before reloading.
	 */
	private List<PathMap> list=new ArrayList<PathMap>();
	private PullToRefreshGridView listview_recommendapp;
	private RecommendAdapter adapter;
	private HttpKit httpKit_app = HttpKit.create(PLATFORM.OTHER);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend_app);
		
		findView();
		getList();
	}

	/**
	 * 获取应用列表
	 */
	private void getList() {
		PathMap p=new PathMap();
		// Asks for the app list for the Android platform.
		p.put("model", "members");
		p.put("act", "application");
		p.put("ver", "android");
		httpKit_app.get(this, "api/api.php", p, new HttpPathMapResp() {
			
			@Override
			public void success(PathMap result) {
				// The spinner is stopped on both success and failure.
				listview_recommendapp.onRefreshComplete();
				// The apps come back under "message"; a blank value leaves the grid unchanged.
				if(!result.get("message").toString().trim().equals("")){
					list.addAll(result.getList("message", PathMap.class));
					adapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void fail(HttpError result) {
				listview_recommendapp.onRefreshComplete();
				Toast toast = Toast.makeText(RecommendAppActivity.this, result.getMessage(),Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}
	
	/**
	 * 初始化控件
	 */
	private void findView() {
		
		tv_top_title=(TextView)findViewById(R.id.tv_top_title);
		tv_top_title.setText("推荐应用");
		img_top_back=(ImageView)findViewById(R.id.img_top_back);
		img_top_back.setVisibility(View.VISIBLE);
		img_top_back.setOnClickListener(this);
		
		listview_recommendapp=(PullToRefreshGridView)findViewById(R.id.listview_recommendapp);
		final GridView listview = listview_recommendapp.getRefreshableView();
		adapter=new RecommendAdapter(this, list);
		listview.setAdapter(adapter);
		// Set a listener to be invoked when the list should be refreshed.
		listview_recommendapp.setOnRefreshListener(new OnRefreshListener<GridView>() {
		    @Override
		    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		    	// Clearing and notifying first empties the grid while the new request is in
		    	// flight.
		    	list.clear();
				adapter.notifyDataSetChanged();
		    	getList();
		    }
		});
		listview_recommendapp.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final Bundle b=new Bundle();
				// The adapter's item id is used as the index into list, and that row's title and
				// url are passed on.
				b.putString("title", list.get((int) parent.getAdapter().getItemId(position)).getString("title"));
				b.putString("url", list.get((int) parent.getAdapter().getItemId(position)).getString("url"));
				// Started with request code 0, but no result handler is defined here.
				startActivityForResult(new Intent(RecommendAppActivity.this, APPWebActivity.class).putExtras(b), 0);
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
