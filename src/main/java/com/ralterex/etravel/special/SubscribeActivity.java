/*
 * Shows the signed-in member's subscriptions, fetched from "api/api.php" with act "dy_list", in a
 * pull-to-refresh list, and lets the user remove entries and send their ids in one delete request.
 * findView must run before getList, because getList reads preferences and fills the list that
 * backs the adapter. Three fields hold shared state: list (the rows), list_delete_id (ids removed
 * on screen but not yet sent) and deleteok (edit mode). Tapping a row opens
 * SubscribeDetailActivity with that row's fields. A result of 1 from any screen started with
 * request code 0 reloads the list.
 */
package com.ralterex.etravel.special;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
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
import com.ralterex.etravel.adapter.SubscribeAdapter;
import com.ralterex.etravel.adapter.SubscribeAdapter.CollectClick;
import com.ralterex.etravel.util.Common;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SubscribeActivity extends BaseActivity implements
		OnClickListener {
	private TextView tv_top_title, tv_top_delete;
	private ImageView img_top_back, img_top_add;
	private PullToRefreshListView listview_subscribe;
	private SharedPreferences preferences;
	private SubscribeAdapter adapter;
	/**
	 * Edit-mode flag: true shows the "完成" label and sets every row's "check" to true; false shows
	 * "删除". Every successful load resets it to false.
	 */
	private Boolean deleteok = false;
	/**
	 * The adapter holds this same list instance, so every change here is followed by
	 * notifyDataSetChanged.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	private HttpKit httpKit = HttpKit.create(PLATFORM.OTHER);
	private HttpKit httpKit_delete  = HttpKit.create(PLATFORM.OTHER);
	/**
	 * Ids of rows removed on screen through CollectClick. They are sent only by deleteCollect, and
	 * are cleared on refresh, on dialog cancel and after a successful delete.
	 */
	private List<String> list_delete_id = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscribe);
		findView();
		getList();
	}
	
	/**
	 * Appends to list rather than replacing it, so callers that reload clear list first. Otherwise
	 * the rows would appear twice.
	 */
	private void getList(){
		PathMap params = new PathMap();
		params.put("model", "product");
		params.put("act", "dy_list");
		// With no stored user id, an empty mem_id is sent.
		params.put("mem_id", preferences.getString("_USER_ID", ""));
		httpKit.get("api/api.php", params, new HttpPathMapResp() {
			
			@Override
			public void success(PathMap result) {
				listview_subscribe.onRefreshComplete();
				deleteok = false;
				tv_top_delete.setText("删除");
				// A blank "data" value means no rows; anything else is parsed as a list of PathMap
				// rows.
				if(!result.get("data").toString().trim().equals("")){
					list.addAll(result.getList("data", PathMap.class));
					// Every row, old and new, gets "check" set to false to match the edit mode
					// that was just turned off.
					for (int i = 0; i < list.size(); i++) {
						list.get(i).put("check", false);
					}
					adapter.notifyDataSetChanged();
				}
				// With no rows, a toast shows the "_USER_TOAST" preference text or the default,
				// and the delete button is hidden because there is nothing to remove.
				if(list.size()==0){
					Toast toast = Toast.makeText(SubscribeActivity.this, preferences.getString("_USER_TOAST", "暂无相关信息"), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					tv_top_delete.setVisibility(View.GONE);
				}else{
					tv_top_delete.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void fail(HttpError result) {
				listview_subscribe.onRefreshComplete();
				Toast toast = Toast.makeText(SubscribeActivity.this, result.getMessage(),Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();	
			}
		});
	}
	
	private void findView() {
		// Must be assigned here, before onCreate calls getList.
		preferences = Common.getSharedPreferences(getApplicationContext());
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("订阅");
		img_top_back = (ImageView) findViewById(R.id.img_top_back);
		img_top_back.setVisibility(View.VISIBLE);
		
		tv_top_delete = (TextView) findViewById(R.id.tv_top_delete);
		tv_top_delete.setVisibility(View.VISIBLE);
		img_top_back.setOnClickListener(this);

		img_top_add = (ImageView) findViewById(R.id.img_top_add);
		img_top_add.setVisibility(View.VISIBLE);
		img_top_add.setOnClickListener(this);

		listview_subscribe = (PullToRefreshListView) findViewById(R.id.listview_subscribe);
		ListView listview = listview_subscribe.getRefreshableView();

		adapter = new SubscribeAdapter(getApplicationContext(), list);
		listview.setAdapter(adapter);

		listview_subscribe.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int p, long id) {
				Bundle bundle = new Bundle();
				// The index into list comes from the adapter's item id rather than the raw
				// position p, so this relies on SubscribeAdapter returning the list index as the
				// id.
				bundle.putString("api", list.get((int)parent.getAdapter().getItemId(p)).getString("api"));
				bundle.putString("type", list.get((int)parent.getAdapter().getItemId(p)).getString("type"));
				bundle.putString("img", list.get((int)parent.getAdapter().getItemId(p)).getString("img"));
				bundle.putString("cfd", list.get((int)parent.getAdapter().getItemId(p)).getString("cfd"));
				bundle.putString("mdd", list.get((int)parent.getAdapter().getItemId(p)).getString("mdd"));
				bundle.putString("lxdate_str", list.get((int)parent.getAdapter().getItemId(p)).getString("lxdate_str"));
				bundle.putString("lxdate_start", list.get((int)parent.getAdapter().getItemId(p)).getString("lxdate_start"));
				bundle.putString("lxdate_end", list.get((int)parent.getAdapter().getItemId(p)).getString("lxdate_end"));				
				bundle.putString("num", list.get((int)parent.getAdapter().getItemId(p)).getString("num"));
				
				// The row's "id" is passed as "dy_id", which the detail screen sends with its
				// search request.
				bundle.putString("dy_id", list.get((int)parent.getAdapter().getItemId(p)).getString("id"));
				bundle.putString("type_id", list.get((int)parent.getAdapter().getItemId(p)).getString("type_id"));
				bundle.putString("cfd_id", list.get((int)parent.getAdapter().getItemId(p)).getString("cfd_id"));
				bundle.putString("mdd_id", list.get((int)parent.getAdapter().getItemId(p)).getString("mdd_id"));
				startActivityForResult(new Intent(SubscribeActivity.this,
						SubscribeDetailActivity.class).putExtras(bundle), 0);
			}
		});
		listview_subscribe.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A refresh drops pending removals and reloads from the server, so rows removed on
				// screen but not yet deleted come back.
				list_delete_id.clear();
				list.clear();				
				adapter.notifyDataSetChanged();
				getList();
			}
		});
		adapter.setCollectClick(new CollectClick() {
			
			@Override
			public void onclick(int p,int clicktype) {
				// Removes the row only on screen and records its id; nothing is sent until the
				// user leaves edit mode and confirms in the dialog.
				list_delete_id.add(list.get(p).getString("id"));
				list.remove(p);
				adapter.notifyDataSetChanged();
			}
		});
		
		tv_top_delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaving edit mode opens the confirm dialog only when something was removed;
				// entering edit mode just switches the label.
				if(deleteok){
					deleteok = false;
					tv_top_delete.setText("删除");	
					if(list_delete_id.size()!=0){
						initDeleteDialog();
					}
				}else{
					deleteok = true;
					tv_top_delete.setText("完成");
				}
				// Every remaining row takes the new mode in "check", which the adapter reads to
				// show or hide its per-row controls.
				for (int i = 0; i < list.size(); i++) {
					list.get(i).put("check", deleteok);					
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Builds the confirm dialog: cancel throws away pending removals by reloading, and OK sends
	 * them through deleteCollect.
	 */
	private void initDeleteDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// Tapping outside cancels the dialog, which runs the cancel button below.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_delete);
		window.setGravity(Gravity.CENTER);
		window.setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Clearing these flags lets the dialog window take key focus and show the soft keyboard.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		final TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
		TextView tv_ok = (TextView) window.findViewById(R.id.tv_ok);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface d) {
				tv_cancel.performClick();
			}
		});
		tv_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reloading restores the rows removed on screen, because nothing was deleted on
				// the server.
				list_delete_id.clear();
				list.clear();
				adapter.notifyDataSetChanged();
				getList();
				dialog.dismiss();
			}
		});
		tv_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes at once; the list reloads only if the delete request succeeds.
				deleteCollect();
				dialog.dismiss();
			}
		});
	}

	private void deleteCollect(){
		PathMap data_del = new PathMap();
		data_del.put("model", "product");
		data_del.put("act", "dy_delete");
		data_del.put("mem_id", preferences.getString("_USER_ID", ""));
		// comma-separated ids, trailing comma removed
		StringBuffer delete_id = new StringBuffer();
		for(int i=0;i<list_delete_id.size();i++){
			delete_id.append(list_delete_id.get(i)+",");
		}
		// The check before initDeleteDialog keeps list_delete_id non-empty here. For ids "5" and
		// "9" the buffer reads "5,9," and then "5,9".
		delete_id.deleteCharAt(delete_id.length()-1);
		data_del.put("id", delete_id);
		httpKit_delete.get(this, "api/api.php", data_del, new HttpPathMapResp() {
			
			@Override
			public void success(PathMap result) {				
				// Pending ids are cleared and the list is reloaded from the server so it matches
				// what was kept there.
				tv_top_delete.setText("删除");
				list_delete_id.clear();
				list.clear();
				adapter.notifyDataSetChanged();
				getList();
			}
			
			@Override
			public void fail(HttpError result) {
				// On failure the pending ids and the shortened list stay as they are, so leaving
				// edit mode again retries the delete.
				Toast toast = Toast.makeText(SubscribeActivity.this, result.getMessage(),Toast.LENGTH_SHORT);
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
		case R.id.img_top_add:
			// Uses the same request code 0 as the detail screen, so a result of 1 from either
			// reloads the list.
			startActivityForResult(new Intent(SubscribeActivity.this,
					SubscribeTypeActivity.class), 0);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result 1 reloads. list_delete_id is not cleared here, but it is normally empty
		// outside edit mode.
		if(requestCode == 0 && resultCode == 1){			
			list.clear();
			adapter.notifyDataSetChanged();
			getList();
		}
	}
}
