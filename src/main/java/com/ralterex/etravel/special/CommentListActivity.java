/*
 * Shows and posts comments for the item whose "id" arrives in the intent extras. getList fetches
 * the "review_list" for the current PB_page with the stored token and appends it to list, which
 * backs CommentAdapter. Pull-to-refresh and last-item paging restart at page 1, or advance while
 * pages remain. The send button posts the edit text as a "review"; on success it clears the input
 * and reloads from page 1, so the new comment appears with the rest.
 */
package com.ralterex.etravel.special;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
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
import com.ralterex.etravel.adapter.CommentAdapter;
import com.ralterex.etravel.util.Common;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class CommentListActivity extends BaseActivity implements View.OnClickListener {
	private List<PathMap> list = new ArrayList<PathMap>();
	private TextView tv_top_title;
	private ImageView img_top_back;
	private PullToRefreshListView listview_subscribe;
	private CommentAdapter adapter;
	private SharedPreferences preferences;
	private ImageView img_pinglun_send;
	private EditText edit_pinglun;
	private String id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		findView();
		getList();

	}

	/**
	 * Posting and listing use separate HttpKit instances.
	 */
	private HttpKit httpKit_send = HttpKit.create(HttpKit.PLATFORM.OTHER);
	private HttpKit httpKit = HttpKit.create(HttpKit.PLATFORM.OTHER);

	private void findView() {
		// Read first, because getList and subMitPinglun both send this id.
		id = getIntent().getExtras().getString("id");
		preferences = Common.getSharedPreferences(getApplicationContext());
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setVisibility(View.VISIBLE);
		tv_top_title.setText("评论");
		img_top_back = (ImageView) findViewById(R.id.img_top_back);
		img_top_back.setVisibility(View.VISIBLE);
		img_top_back.setOnClickListener(this);
		listview_subscribe = (PullToRefreshListView) findViewById(R.id.listview_subscribe);
		ListView listview = listview_subscribe.getRefreshableView();
		adapter = new CommentAdapter(this, list);
		listview.setAdapter(adapter);
		img_pinglun_send = (ImageView) findViewById(R.id.img_pinglun_send);
		img_pinglun_send.setOnClickListener(this);
		edit_pinglun = (EditText) findViewById(R.id.edit_pinglun);

		listview_subscribe.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reset before fetching, so the refreshed page 1 replaces the rows instead of
				// being added to them.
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
						adapter.notifyDataSetChanged();
						getList();
					}

				} else {
					Log.v("load", "no");
				}
			}
        });
	}


	private int PB_page = 1;
	private int total = 0;
	private int page_size = 10;

	private void getList() {
		PathMap p = new PathMap();
		p.put("model", "members");
		p.put("act", "review_list");
		p.put("id", id);
		// Sent as an empty string when no token is stored.
		p.put("token", preferences.getString("_USER_TOKEN", ""));
		p.put("PB_page", PB_page);
		httpKit.get("api/api.php", p, new HttpPathMapResp() {

			@Override
			public void success(PathMap result) {
				listview_subscribe.onRefreshComplete();
				// Blank data leaves the rows as they are, but total is still read.
				if(!result.get("data").toString().trim().equals("")){
					list.addAll(result.getList("data", PathMap.class));
					adapter.notifyDataSetChanged();
				}
				// The last-item listener uses this to decide whether more pages exist.
				total = result.getInt("total");

			}

			@Override
			public void fail(HttpError result) {
				listview_subscribe.onRefreshComplete();
				Toast toast = Toast.makeText(CommentListActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_top_back:
			onBackPressed();
			break;
		case R.id.img_pinglun_send:
			// Only an exactly empty text is rejected; text made only of spaces is still posted.
			if (!edit_pinglun.getText().toString().equals("")) {
				subMitPinglun();
			} else {
				Toast toast = Toast.makeText(CommentListActivity.this, "请输入评论内容!", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		default:
			break;
		}
	}

	private void subMitPinglun() {
		PathMap p = new PathMap();
		p.put("model", "members");
		p.put("act", "review");
		p.put("id", id);
		p.put("message", edit_pinglun.getText().toString());
		p.put("token", preferences.getString("_USER_TOKEN", ""));
		httpKit_send.post(this, "api/api.php", p, new HttpPathMapResp() {

			@Override
			public void success(PathMap result) {
				edit_pinglun.setText("");
				// After a successful post the whole list is reloaded from page 1, so order and
				// count follow the server.
				PB_page = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				getList();
			}

			@Override
			public void fail(HttpError result) {
				// On failure the typed text is kept, so the user can send it again.
				Toast toast = Toast.makeText(CommentListActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

		});
	}

}
