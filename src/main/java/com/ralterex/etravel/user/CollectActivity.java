/*
 * Shows the user's collected items in three tabs: a paged pull-to-refresh list fetched from the
 * server, and two web views loaded from URLs passed in the intent extras. The list tab keeps list,
 * PB_page and total in step. A refresh, a restart, a cancelled delete or a finished delete clears
 * list and fetches page 1, while reaching the last row asks for the next page only if total says
 * more remain. In edit mode, rows removed through the adapter gather their ids in list_delete_id,
 * and leaving edit mode asks for confirmation before one server call deletes them all.
 */
package com.ralterex.etravel.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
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
import com.app1580.kits.http.HttpPathMapResp;
import com.app1580.util.PathMap;
import com.ralterex.etravel.R;
import com.ralterex.etravel.adapter.CollectAdapter;
import com.ralterex.etravel.special.DetailActivity;
import com.ralterex.etravel.util.Common;
import com.ralterex.etravel.util.ProgressWebView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class CollectActivity extends BaseActivity implements OnClickListener {
	private TextView tv_top_title;// 标题
	private ImageView img_top_back;
	private TextView tv_top_update;
	private TextView tv_collect_1, tv_collect_2, tv_collect_3;
	private View view_collect_1, view_collect_2, view_collect_3;
	private LinearLayout lin_collect;
	private ProgressWebView webView_1, webView_2;
	private PullToRefreshListView listview_special;// 收藏列表

	/**
	 * The same list instance is handed to CollectAdapter, so each change to it is followed by
	 * notifyDataSetChanged.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	private CollectAdapter adapter;
	private HttpKit httpKit = HttpKit
			.create(HttpKit.PLATFORM.OTHER);

	/**
	 * PB_page starts at 1 and goes back to 1 on refresh and restart. Each next page is added after
	 * the rows already in list.
	 */
	private int PB_page = 1;// 页数
	/**
	 * Replaced by each list response and used only to work out the last page number.
	 */
	private int total = 0;// 总条数
	/**
	 * Not sent with the request; it only turns total into a page count in the last-item listener.
	 */
	private int page_size = 10;// 每页条数

	private SharedPreferences preferences;// 存放数据
	private Resources resources;// 资源
	private Drawable img_checked;// 选择样式
	private Bundle bundle;// 获取值
	/**
	 * True while the edit mode is on; its value is copied into every row's check entry so the
	 * adapter can show the delete state.
	 */
	private Boolean deleteok = false;// 是否处于编辑删除状态
	private HttpKit httpKit_delete = HttpKit
			.create(HttpKit.PLATFORM.OTHER);// 删除收藏
	/**
	 * Both URLs are read from the intent extras in findView, and each is loaded into its own web
	 * view.
	 */
	private String tiezi_url = "";// 帖子地址
	private String tiezi_back = "";
	private String bankuai_url = "";// 版块地址
	private String bankuai_back = "";

	/**
	 * Ids of rows removed locally but not yet deleted on the server; the ids are joined into one
	 * request in deleteCollect.
	 */
	private List<String> list_delete_id = new ArrayList<String>();// 要删除收藏的ID

	/**
	 * Holds the first URL that finished loading in webView_1; b_tiezi is then cleared so later
	 * pages do not overwrite it. The back icon treats this URL as the start page.
	 */
	private String init_url_tiezi = "";
	private boolean b_tiezi = true;

	/**
	 * Same as the pair above, but for webView_2.
	 */
	private String init_url_bankuai = "";
	private boolean b_bankuai = true;

	/**
	 * 0 for the list tab, 1 for webView_1 and 2 for webView_2; set only by changeBtn and read by
	 * the back icon.
	 */
	private int checkid = 0;// 点击的哪一项

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collect);
		findView();

		// Runs after findView because getList needs preferences, the adapter and the list view to
		// be set.
		getList();
	}

	/**
	 * Requests one page, PB_page, for the stored user id and appends the rows to list. Callers
	 * reset PB_page and clear list first when they want a fresh load.
	 */
	private void getList() {
		PathMap params = new PathMap();
		params.put("model", "product");
		params.put("act", "search");
		params.put("PB_page", PB_page);// 当前页
		params.put("mem_id", preferences.getString("_USER_ID", ""));// 用户id

		httpKit.get("api/api.php", params, new HttpPathMapResp() {

			@Override
			public void success(PathMap result) {
				// Stops the pull indicator on both success and failure so the list can be pulled
				// again.
				listview_special.onRefreshComplete();
				// Each load leaves edit mode, which is why the loop below sets check to false on
				// the new rows and the earlier ones.
				deleteok = false;
				tv_top_update.setText("编辑");

				// An empty data value is taken as no more rows, so nothing is appended and the
				// adapter is not notified.
				if (!result.get("data").toString().trim().equals("")) {
					list.addAll(result.getList("data", PathMap.class));

					for (int i = 0; i < list.size(); i++) {
						list.get(i).put("check", false);
					}

					adapter.notifyDataSetChanged();
				}

				// 判断是否有数据
				if (list.size() == 0) {
					Toast toast = Toast.makeText(CollectActivity.this,
							preferences.getString("_USER_TOAST", "暂无相关信息"),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					tv_top_update.setVisibility(View.INVISIBLE);
				} else {
					tv_top_update.setVisibility(View.VISIBLE);
				}

				// 获取总条数
				total = result.getInt("total");

			}

			@Override
			public void fail(HttpError result) {
				listview_special.onRefreshComplete();
				// 加载失败显示提示信息
				Toast toast = Toast.makeText(CollectActivity.this,
						result.getMessage(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				// Hides the edit button after a failed load even if rows from earlier pages remain
				// in list.
				tv_top_update.setVisibility(View.INVISIBLE);
			}
		});
	}

	// 关联控件
	private void findView() {
		// The intent must carry tiezi_url and bankuai_url, and both must contain a query part,
		// because findView cuts each URL at its first question mark.
		bundle = getIntent().getExtras();
		tiezi_url = bundle.getString("tiezi_url");
		bankuai_url = bundle.getString("bankuai_url");

		// 获取安全存储的用户数据信息
		preferences = Common.getSharedPreferences(getApplicationContext());
		resources = getResources();
		img_checked = resources.getDrawable(R.drawable.luntanshoucang_02);
		// Drawable的getMinimumWidth和getMinimumHeight
		// 函数能够分别返回这个Drawable的“固有”宽度和高度信息。所谓的固有宽度和高度，是指定一定条件下，这个Drawable的原始宽度和高度
		// 比如，如果一个Drawable是通过原始图片资源生成的，那么其固有宽度和高度就是这个图片的实际宽度和高度
		img_checked.setBounds(0, 0, img_checked.getMinimumWidth(),
				img_checked.getMinimumHeight());

		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		img_top_back = (ImageView) findViewById(R.id.img_top_back);
		img_top_back.setVisibility(View.VISIBLE);
		tv_top_title.setText("我的收藏");
		img_top_back.setOnClickListener(this);
		tv_top_update = (TextView) findViewById(R.id.tv_top_update);
		tv_top_update.setVisibility(View.VISIBLE);
		tv_top_update.setOnClickListener(this);

		tv_collect_1 = (TextView) findViewById(R.id.tv_collect_1);
		tv_collect_1.setOnClickListener(this);
		view_collect_1 = findViewById(R.id.view_collect_1);

		tv_collect_2 = (TextView) findViewById(R.id.tv_collect_2);
		tv_collect_2.setOnClickListener(this);
		view_collect_2 = findViewById(R.id.view_collect_2);

		tv_collect_3 = (TextView) findViewById(R.id.tv_collect_3);
		tv_collect_3.setOnClickListener(this);
		view_collect_3 = findViewById(R.id.view_collect_3);

		lin_collect = (LinearLayout) findViewById(R.id.lin_collect);
		webView_1 = (ProgressWebView) findViewById(R.id.webView_1);
		webView_1.getSettings().setJavaScriptEnabled(true);
		webView_1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView_1.getSettings().setLoadWithOverviewMode(true);
		webView_1.getSettings().setUseWideViewPort(true);
		webView_1.setWebViewClient(new WebViewClient() {
			// 重写此方法表明点击网页里面的链接还是在当前的webView里跳转，不跳到浏览器那边
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A login link opens LoginActivity instead of being loaded. Other http links load
				// in place, and any other scheme is dropped, since true is returned in every case.
				if (url.contains("member.php?mod=logging&action=login")) {
					startActivity(new Intent(CollectActivity.this,
							LoginActivity.class));
				} else if (url.startsWith("http")) {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Only the first finished page is recorded; the back icon compares against it to
				// know when to leave the screen instead of going back.
				if (b_tiezi) {
					init_url_tiezi = url;
					b_tiezi = false;
				}
				super.onPageFinished(view, url);
			}
		});

		tiezi_back = tiezi_url.substring(0, tiezi_url.indexOf("?"));
		// 加载需要显示的网页
		webView_1.loadUrl(tiezi_url);

		webView_2 = (ProgressWebView) findViewById(R.id.webView_2);
		webView_2.getSettings().setJavaScriptEnabled(true);
		webView_2.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView_2.getSettings().setLoadWithOverviewMode(true);
		webView_2.getSettings().setUseWideViewPort(true);
		webView_2.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("member.php?mod=logging&action=login")) {
					startActivity(new Intent(CollectActivity.this,
							LoginActivity.class));
				} else if (url.startsWith("http")) {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (b_bankuai) {
					init_url_bankuai = url;
					b_bankuai = false;
				}
				super.onPageFinished(view, url);
			}
		});

		bankuai_back = bankuai_url.substring(0, bankuai_url.indexOf("?"));
		// 加载需要显示的网页
		webView_2.loadUrl(bankuai_url);

		listview_special = (PullToRefreshListView) findViewById(R.id.listview_special);
		// The click listener and adapter go on the inner ListView, not on the pull-to-refresh
		// wrapper.
		final ListView listview = listview_special.getRefreshableView();
		// 实例化适配器
		adapter = new CollectAdapter(CollectActivity.this, list);
		// listview绑定适配器
		listview.setAdapter(adapter);
		// 点击事件
		listview.setOnItemClickListener(new OnItemClickListener() {

			// The adapter's item id for the tapped position is used as the index into list to find
			// the id_web_trip value passed to DetailActivity.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 跳转到详情
				startActivity(new Intent(CollectActivity.this,
						DetailActivity.class)
						.putExtra(
								"id_web_trip",
								list.get((int) parent
										.getAdapter().getItemId(position))
										.getString("id_web_trip")));
			}
		});
		// 设置监听事件
		listview_special
				.setOnRefreshListener(new OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Pulling down discards both loaded rows and pending deletions, then
						// reloads from page 1.
						PB_page = 1;
						list_delete_id.clear();
						list.clear();
						adapter.notifyDataSetChanged();
						getList();
					}
				});

		listview_special.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Example: total 23 with page_size 10 gives 23 / 10 = 2 plus 1 for the
						// remainder 3, so last_page is 3; once PB_page reaches 3, no more requests
						// are sent. A total of 0 never loads more.
						if (total != 0) {
							int last_page = total / page_size
									+ (total % page_size == 0 ? 0 : 1);
							// A delete can lower total below the pages already loaded.
							if (last_page <= PB_page) {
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

		// 收藏item的点击事件 即删除事件
		adapter.setDeleteClick(new CollectAdapter.DeleteClick() {

			// clicktype is not read. The id is saved before the row is removed, and the removal
			// stays local until the user confirms in the delete dialog.
			@Override
			public void onclick(int position, int clicktype) {
				list_delete_id.add(list.get(position).getString("id_web_trip"));
				list.remove(position);

				adapter.notifyDataSetChanged();
			}
		});

		// The list tab is shown first; at this point list is still empty, so the edit button
		// starts hidden.
		changeBtn(0);
	}

	/**
	 * Hides every tab marker and content view, then shows only the chosen pair. The edit button is
	 * visible only on the list tab, and only when it has rows.
	 */
	private void changeBtn(int i) {
		checkid = i;
		view_collect_1.setVisibility(View.INVISIBLE);
		view_collect_2.setVisibility(View.INVISIBLE);
		view_collect_3.setVisibility(View.INVISIBLE);
		lin_collect.setVisibility(View.GONE);
		webView_1.setVisibility(View.GONE);
		webView_2.setVisibility(View.GONE);

		switch (i) {
		case 0:
			view_collect_1.setVisibility(View.VISIBLE);
			lin_collect.setVisibility(View.VISIBLE);
			if (list.size() == 0) {
				tv_top_update.setVisibility(View.INVISIBLE);
			} else {
				tv_top_update.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			view_collect_2.setVisibility(View.VISIBLE);
			webView_1.setVisibility(View.VISIBLE);
			tv_top_update.setVisibility(View.INVISIBLE);
			break;
		case 2:
			view_collect_3.setVisibility(View.VISIBLE);
			webView_2.setVisibility(View.VISIBLE);
			tv_top_update.setVisibility(View.INVISIBLE);
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_top_back:
			// On a web tab, the back icon first steps back inside that web view. It leaves the
			// screen only when there is no history, when the view is at its first loaded page, or
			// when it is on a home.php page under the API base URL.
			switch (checkid) {
			case 0:
				onBackPressed();
				break;
			case 1:
				if (webView_1.canGoBack()) {
					if (!webView_1.getUrl().equals(init_url_tiezi)
							&& !webView_1.getUrl().contains(
									Apps.apiUrl() + "home.php")) {
						webView_1.goBack();
					} else {
						onBackPressed();
					}
				} else {
					onBackPressed();
				}
				break;
			case 2:
				if (webView_2.canGoBack()) {
					if (!webView_2.getUrl().equals(init_url_bankuai)&& !webView_2.getUrl().contains(
									Apps.apiUrl() + "home.php")) {
						webView_2.goBack();
					} else {
						onBackPressed();
					}
				} else {
					onBackPressed();
				}
				break;
			}
			break;
		case R.id.tv_top_update:// 点击编辑
			// Leaving edit mode with pending ids opens the confirm dialog; without pending ids, it
			// only switches the label back.
			if (deleteok) {
				deleteok = false;
				tv_top_update.setText("编辑");

				if (list_delete_id.size() != 0) {
					initDeleteDialog();
				}
			} else {
				deleteok = true;
				tv_top_update.setText("完成");
			}

			// Every row gets the new mode flag so the adapter can show or hide its delete control.
			for (int i = 0; i < list.size(); i++) {
				list.get(i).put("check", deleteok);
			}

			adapter.notifyDataSetChanged();
			break;
		case R.id.tv_collect_1:
			changeBtn(0);
			break;
		case R.id.tv_collect_2:
			changeBtn(1);
			break;
		case R.id.tv_collect_3:
			changeBtn(2);
			break;

		}
	}

	/**
	 * Asks the user to confirm deleting the ids in list_delete_id. Confirming sends the delete;
	 * cancelling in any way drops the pending ids and reloads the list so the removed rows come
	 * back.
	 */
	private void initDeleteDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(true);
		// The window is set up after show(), so the custom layout takes the place of the dialog's
		// default content.
		dialog.show();

		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_delete);
		window.setGravity(Gravity.CENTER);
		window.setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Clearing these flags lets the dialog window take focus and show the soft keyboard.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		final TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
		TextView tv_ok = (TextView) window.findViewById(R.id.tv_ok);

		// A tap outside or BACK cancels as the cancel button does.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface d) {
				// Routes a tap outside or a BACK press through the same reload path as the cancel
				// button.
				tv_cancel.performClick();
			}
		});
		tv_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel discards pending deletions and reloads from page 1.
				list_delete_id.clear();

				PB_page = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				getList();
				dialog.dismiss();
			}
		});

		tv_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes at once; the list is reloaded only when the delete request
				// succeeds.
				deleteCollect();
				dialog.dismiss();
			}
		});
	}

	// 删除收藏
	private void deleteCollect() {
		PathMap params = new PathMap();
		params.put("model", "product");
		params.put("act", "del_collect");// del_collect 删除收藏
		// Joins the ids with commas and then drops the trailing one; for example, ids 5 and 8 give
		// 5,8, then 5,8 is sent. This is reached only when list_delete_id is not empty.
		StringBuffer delete_id = new StringBuffer();
		for (int i = 0; i < list_delete_id.size(); i++) {
			delete_id.append(list_delete_id.get(i) + ",");
		}
		delete_id = delete_id.deleteCharAt(delete_id.length() - 1);
		params.put("id", delete_id);
		params.put("mem_id", preferences.getString("_USER_ID", ""));// 用户id

		httpKit_delete.get(CollectActivity.this, "api/api.php", params,
				new HttpPathMapResp() {

					@Override
					public void success(PathMap result) {
						// After a successful delete, the pending ids are cleared and page 1 is
						// fetched again, so the list matches the server.
						tv_top_update.setText("编辑");
						list_delete_id.clear();

						PB_page = 1;
						list.clear();
						adapter.notifyDataSetChanged();

						getList();
					}

					@Override
					public void fail(HttpError result) {
						// On failure, the ids stay in list_delete_id and the removed rows stay
						// hidden until the next reload.
						Toast toast = Toast.makeText(CollectActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
	}

	// 返回时重新加载页面,处理删除刷新
	@Override
	protected void onRestart() {
		// Coming back to this screen, for example from DetailActivity or LoginActivity, drops
		// pending deletions and reloads the list from page 1.
		super.onRestart();
		list_delete_id.clear();

		PB_page = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		getList();
	}

}
