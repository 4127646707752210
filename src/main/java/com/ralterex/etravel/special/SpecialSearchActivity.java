/*
 * Runs a product search screen: on create it loads a pull-to-refresh grid of hot items from
 * api.php (act "hot"), and the search key on the keyboard loads matching items (act "search") into
 * a pull-to-refresh list. The focus and text state of editText1 decides which of lin_search_no,
 * tv_search_no and lin_search_yes is visible. A drop-down popup offers past keywords, at most five
 * of them, kept as one comma-joined string in shared preferences under "_USER_SEARCH_HISTORY".
 * onCreate must call findView before initPopupWindow, because initPopupWindow reads preferences,
 * which findView assigns. Each response is appended to list or _list, which the two adapters hold
 * by reference, so a notify is enough to redraw.
 */
package com.ralterex.etravel.special;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.app1580.activity.BaseActivity;
import com.app1580.kits.http.HttpError;
import com.app1580.kits.http.HttpKit;
import com.app1580.kits.http.HttpPathMapResp;
import com.app1580.util.PathMap;
import com.ralterex.etravel.R;
import com.ralterex.etravel.adapter.SearchHistoryAdapter;
import com.ralterex.etravel.adapter.SpecialAdapter;
import com.ralterex.etravel.adapter.SpecialSearchAdapter;
import com.ralterex.etravel.util.Common;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpecialSearchActivity extends BaseActivity{
	
	
	/**
	 * Drop-down under view_line showing the keyword history; its list, adapter and footer are
	 * built once in initPopupWindow.
	 */
	private PopupWindow popupWindow;
	private ListView lv_search_history;
	private SearchHistoryAdapter historyAdapter;
	private EditText editText1;
	private LinearLayout lin_search;
	private LinearLayout lin_search_no;
	private LinearLayout lin_search_yes;
	private TextView cancel;
	private TextView tv_search_no;
	private View view_line;
	
	private PullToRefreshGridView listview_subscribe;
	private SpecialSearchAdapter adapter;
	
	private PullToRefreshListView listview_special;
	private SpecialAdapter _adapter;
	
	/**
	 * Hot items for the grid; adapter holds this same list, so it is only ever cleared or appended
	 * in place, never reassigned.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	/**
	 * Search results for listview_special, shared the same way with _adapter and cleared before
	 * each new query.
	 */
	private List<PathMap> _list = new ArrayList<PathMap>();
	
	/**
	 * Separate clients for the hot list and for the search requests.
	 */
	private HttpKit httpKit_hot = HttpKit.create(HttpKit.PLATFORM.OTHER);
	private HttpKit httpKit_search = HttpKit.create(HttpKit.PLATFORM.OTHER);
	/**
	 * Page sent as PB_page; nothing here changes it, so every hot request asks for page 1.
	 */
	private int PB_page_hot = 1;
	
	/**
	 * Keywords in oldest-first order, also backing historyAdapter; kept in step with the
	 * preference string by the editor action and the clear footer.
	 */
	private ArrayList<String> list_history = new ArrayList<String>();
	
	private SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_special_search);
		findView();
		// Runs after findView so that preferences and editText1 are already assigned when the
		// popup code uses them.
		initPopupWindow();
		getHotList();
	}
	
	private void initPopupWindow(){
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.popupwindow_type_1, null);
		View view_foot = inflater.inflate(R.layout.item_search_history_clear, null);

		// The footer row wipes the history from memory, the adapter and storage at once, then
		// closes the popup.
		view_foot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				list_history.clear();
				historyAdapter.notifyDataSetChanged();
				preferences.edit().remove("_USER_SEARCH_HISTORY").commit();
				popupWindow.dismiss();
			}
		});
		
		lv_search_history = (ListView) view.findViewById(R.id.lv_type);
		historyAdapter = new SearchHistoryAdapter(SpecialSearchActivity.this, list_history);
		lv_search_history.addFooterView(view_foot);
		lv_search_history.setAdapter(historyAdapter);
		historyAdapter.notifyDataSetChanged();
		lv_search_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes list_history directly; the footer row has its own click
				// listener above.
				editText1.setText(list_history.get(position));
				popupWindow.dismiss();
			}
		});

		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is what lets setOutsideTouchable dismiss the popup on a touch
		// outside it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.setFocusable(true);
		popupWindow.update();
		
		// Restores the saved history by splitting the stored string on commas, so "b,c,d" becomes
		// three entries; an empty or missing value leaves the list empty.
		if(!preferences.getString("_USER_SEARCH_HISTORY", "").equals("")){
			list_history.clear();
			String [] str =preferences.getString("_USER_SEARCH_HISTORY", "").split(",");
			list_history.addAll(Arrays.asList(str));
		}
		
		// Returning focus to the search box after the popup closes lets the focus listener reapply
		// the panel state.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				editText1.requestFocus();
			}
		});
	}
	
	/**
	 * Sends model=product, act=search and the raw keyword; results are appended to _list, so
	 * callers clear _list first.
	 */
	private void getSearchList(String keyword) {
		PathMap map = new PathMap();
		map.put("model", "product");
		map.put("act", "search");
		map.put("key", keyword);
		httpKit_search.get("api/api.php", map, new HttpPathMapResp() {

			@Override
			public void success(PathMap result) {
				// Ends the pull-to-refresh spinner whether the request was started by a pull or by
				// the search key.
				listview_special.onRefreshComplete();
				// An empty "data" string means no results and goes straight to the toast;
				// otherwise the array is appended and an empty list also triggers the toast.
				if (!result.get("data").toString().trim().equals("")) {
					_list.addAll(result.getList("data", PathMap.class));
					if (_list.size() == 0) {
						// The message comes from the "_USER_TOAST" preference, with the built-in
						// text as the default when it is unset.
						Toast toast = Toast.makeText(SpecialSearchActivity.this, preferences.getString("_USER_TOAST", "暂无相关信息"), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					_adapter.notifyDataSetChanged();
				}else{
					Toast toast = Toast.makeText(SpecialSearchActivity.this, preferences.getString("_USER_TOAST", "暂无相关信息"), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
			@Override
			public void fail(HttpError result) {
				listview_special.onRefreshComplete();
				Toast toast = Toast.makeText(SpecialSearchActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});

	}
	
	/**
	 * Fetches the hot items for page PB_page_hot and appends them to list; the refresh listener
	 * clears list before calling this so that rows are not duplicated.
	 */
	private void getHotList() {
		PathMap map = new PathMap();
		map.put("model", "product");
		map.put("act", "hot");
		map.put("PB_page", PB_page_hot);
		httpKit_hot.get("api/api.php", map, new HttpPathMapResp() {

			@Override
			public void success(PathMap result) {
				listview_subscribe.onRefreshComplete();
				list.addAll(result.getList("data", PathMap.class));
				if (list.size() == 0) {
					Toast toast = Toast.makeText(SpecialSearchActivity.this, preferences.getString("_USER_TOAST", "暂无相关信息"), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				adapter.notifyDataSetChanged();
			}
			@Override
			public void fail(HttpError result) {
				listview_subscribe.onRefreshComplete();
				Toast toast = Toast.makeText(SpecialSearchActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});

	}

	private void findView() {
		// Assigns preferences first, since the popup setup and every listener below read it.
		preferences = Common.getSharedPreferences(getApplicationContext());
		view_line = findViewById(R.id.view_line);
		editText1 = (EditText) findViewById(R.id.editText1);
		tv_search_no = (TextView) findViewById(R.id.tv_search_no);
		lin_search = (LinearLayout) findViewById(R.id.lin_search);
		editText1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
				// Only the keyboard's search action is handled; the method returns false, so
				// default editor handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	                // 搜索，进行自己要的操作...  
					
					 if (editText1.getText().toString().length() == 0) {  
						 // An empty query shows tv_search_no and opens the history popup only when
						 // saved history exists.
						 lin_search_no.setVisibility(View.GONE);
						 lin_search_yes.setVisibility(View.GONE);
						 tv_search_no.setVisibility(View.VISIBLE);
						 if (!preferences.getString("_USER_SEARCH_HISTORY", "").equals("")) {
							 popupWindow.showAsDropDown(view_line);
						 }else{
							 if (popupWindow.isShowing()) {
								 popupWindow.dismiss();
							 }
						 }
	                } else {
	                	// A non-empty query switches to the results panel and empties the old
	                	// results before the new request.
	                	lin_search_no.setVisibility(View.GONE);
	                	tv_search_no.setVisibility(View.GONE);
	                    lin_search_yes.setVisibility(View.VISIBLE);
	                    _list.clear();
	                    _adapter.notifyDataSetChanged();
	                    boolean is_repeat = false;
	                    //搜索历史标记
	                    for (int i = 0; i < list_history.size(); i++) {  
	                        if (list_history.get(i).equals(editText1.getText().toString())) {  
	                        	is_repeat = true;
	                            break;  
	                        }  
	                    }  
	                    // A new keyword evicts the oldest entries until fewer than five remain,
	                    // then is added at the end; with history a,b,c,d,e, searching f gives
	                    // b,c,d,e,f, while searching c leaves it unchanged.
	                    if (!is_repeat) {  
	                    	while (list_history.size()>=5) {  
	                    		list_history.remove(0);
	                        }  
	                        list_history.add(editText1.getText().toString());  
	                        historyAdapter.notifyDataSetChanged();
	                        // Rebuilds the whole stored string from list_history; the list is
	                        // never empty here, so dropping the trailing comma is always possible.
	                        StringBuffer buffer = new StringBuffer();
	                        for (int i = 0; i < list_history.size(); i++) {
	                        	buffer.append(list_history.get(i)).append(",");
							}
	                        buffer.deleteCharAt(buffer.length()-1);
	                        preferences.edit().putString("_USER_SEARCH_HISTORY",buffer.toString()).commit();
	                    }  
	                    getSearchList(editText1.getText().toString());
	                }
				}  
				return false; 
			}
		});
		
		// Four branches cover every combination of focus and trimmed-empty text: focused boxes get
		// the focused background, unfocused ones get bg_search, and the text state picks
		// tv_search_no, lin_search_no or lin_search_yes.
		editText1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v,  boolean hasFocus) {
				if (hasFocus && editText1.getText().toString().trim().equals("")) {
					lin_search.setBackgroundResource(R.drawable.edit_edittext_focused);
					tv_search_no.setVisibility(View.VISIBLE);
					lin_search_no.setVisibility(View.GONE);
					lin_search_yes.setVisibility(View.GONE);
					 // When history exists the popup opens and the soft keyboard is toggled, so
					 // the history list is not covered.
					 if (!preferences.getString("_USER_SEARCH_HISTORY", "").equals("")) {
						 popupWindow.showAsDropDown(view_line);
						 InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
						 manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
					 }else{
						 if (popupWindow.isShowing()) {
							 popupWindow.dismiss();
						 }
					 }
				} else if (hasFocus && !editText1.getText().toString().trim().equals("")) {
					lin_search.setBackgroundResource(R.drawable.edit_edittext_focused);
					tv_search_no.setVisibility(View.GONE);
					lin_search_no.setVisibility(View.GONE);
					lin_search_yes.setVisibility(View.VISIBLE);
				} else if (!hasFocus && editText1.getText().toString().trim().equals("")) {
					lin_search.setBackgroundResource(R.drawable.bg_search);
					tv_search_no.setVisibility(View.GONE);
					lin_search_no.setVisibility(View.VISIBLE);
					lin_search_yes.setVisibility(View.GONE);
					// Keeps the box focusable by touch so that tapping it again fires this
					// listener with hasFocus true.
					editText1.setFocusable(true);
					editText1.setFocusableInTouchMode(true);
				} else if (!hasFocus && !editText1.getText().toString().trim().equals("")) {
					lin_search.setBackgroundResource(R.drawable.bg_search);
					tv_search_no.setVisibility(View.GONE);
					lin_search_no.setVisibility(View.GONE);
					lin_search_yes.setVisibility(View.VISIBLE);
				}
			}
		});

		cancel = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		lin_search_no = (LinearLayout) findViewById(R.id.lin_search_no);
		lin_search_yes = (LinearLayout) findViewById(R.id.lin_search_yes);

		listview_subscribe = (PullToRefreshGridView) findViewById(R.id.listview_subscribe);
		GridView listview = listview_subscribe.getRefreshableView();
		adapter = new SpecialSearchAdapter(getApplicationContext(), list);
		listview.setAdapter(adapter);
		
		// A pull clears the grid and reloads the hot list from scratch.
		listview_subscribe.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				list.clear();
				adapter.notifyDataSetChanged();
				getHotList();
			}
		});
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Bundle bundle = new Bundle();
				// The adapter's item id is used as the index into list, so this depends on
				// SpecialSearchAdapter returning ids that match positions in list.
				bundle.putString("title", list.get((int) parent.getAdapter().getItemId(position)).getString("title"));
				bundle.putString("trip_fid", list.get((int) parent.getAdapter().getItemId(position)).getString("id"));
				startActivity(new Intent(SpecialSearchActivity.this, AddrListActivity.class).putExtras(bundle));
			}
		});
		
		listview_special = (PullToRefreshListView) findViewById(R.id.listview_special);
		ListView _listview = listview_special.getRefreshableView();
		_adapter = new SpecialAdapter(getApplicationContext(), _list);
		_listview.setAdapter(_adapter);
		
		// A pull repeats the search with whatever text the box currently holds, even empty text.
		listview_special.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				_list.clear();
				_adapter.notifyDataSetChanged();
				getSearchList(editText1.getText().toString());
			}
		});
		
		_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Like the grid, this indexes _list by the adapter's item id and passes that row's
				// id_web_trip to DetailActivity.
				startActivity(new Intent(SpecialSearchActivity.this, DetailActivity.class).putExtra("id_web_trip",_list.get((int) parent.getAdapter().getItemId(position)).getString("id_web_trip")));
			}
		});
		
	}
    
	/**
	 * A tap outside the focused search box hides the keyboard.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Checked only on ACTION_DOWN so a single gesture hides the keyboard at most once;
		// getCurrentFocus is non-null whenever the check returns true.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && isShouldHideInput(getCurrentFocus(), ev)) {
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		// The event is always passed on, so the touched view still gets the touch after the
		// keyboard is hidden.
		return super.dispatchTouchEvent(ev);
	}

    /**
     * Returns true only when v is an EditText and the touch falls outside its on-screen rectangle;
     * a null or non-EditText view returns false.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {  
        if (v != null && (v instanceof EditText)) {  
            int[] leftTop = { 0, 0 };  
            //获取输入框当前的location位置  
            v.getLocationInWindow(leftTop);  
            int left = leftTop[0];  
            int top = leftTop[1];  
            // For a box at left 20, top 100, width 300, height 50, the bounds are right 320 and
            // bottom 150; a touch at (200, 120) keeps the keyboard and one at (200, 200) hides it.
            int bottom = top + v.getHeight();  
            int right = left + v.getWidth();  
            // The comparisons are strict, so a touch exactly on an edge counts as outside.
            if (event.getX() > left && event.getX() < right  
                    && event.getY() > top && event.getY() < bottom) {  
                // 点击的是输入框区域，保留点击EditText的事件  
                return false;  
            } else {  
                return true;  
            }  
        }  
        return false;  
    }  
    
}
