/*
 * Shows a paged, filterable list of trips with an auto-scrolling image carousel above it and five
 * drop-down filter menus in the top bar. onCreate wires the views, builds the five popups and
 * their adapters, then requests the menu data (getMessage), the first page of results (getList)
 * and the app version. Picking any filter item stores its id in both a query field and a selection
 * field, resets paging to page 1, clears the list and calls getList and getMessage again.
 * getMessage then rebuilds the menus and uses the stored ids to mark the checked entries.
 * MyHandler runs the slide-in animations for the popups, and TaggleHandler advances the carousel
 * every five seconds while isContinue is true.
 */
package com.ralterex.etravel.special;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.app1580.activity.BaseActivity;
import com.app1580.kits.http.HttpError;
import com.app1580.kits.http.HttpKit;
import com.app1580.kits.http.HttpPathMapResp;
import com.app1580.util.PathMap;
import com.ralterex.etravel.R;
import com.ralterex.etravel.adapter.SpecialAdapter;
import com.ralterex.etravel.adapter.SpecialType1Adapter;
import com.ralterex.etravel.adapter.SpecialType2Adapter;
import com.ralterex.etravel.adapter.SpecialType3Adapter;
import com.ralterex.etravel.user.LoginActivity;
import com.ralterex.etravel.util.Common;
import com.ralterex.etravel.util.ImageUtil;
import com.ralterex.etravel.util.UpVersionService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 特价
 *
 */
public class SpecialActivity extends BaseActivity implements OnClickListener,
		OnPageChangeListener {
	
	/**
	 * Set in findView before initPopupWindow runs, because the popup setup reads colours through
	 * it.
	 */
	private Resources resources;
	/**
	 * Message codes for MyHandler; each picks which popup list, or half of a two-column popup,
	 * gets the slide-in animation.
	 */
	private final int MENU_OPEN_ANIM_1 = 1;
	private final int MENU_OPEN_ANIM_2 = 2;
	private final int MENU_OPEN_ANIM_3_1 = 3;
	private final int MENU_OPEN_ANIM_3_2 = 4;
	private final int MENU_OPEN_ANIM_4_1 = 5;
	private final int MENU_OPEN_ANIM_4_2 = 6;
	private final int MENU_OPEN_ANIM_5 = 7;
	/**
	 * Filter bar that every popup is anchored under; the list scroll listener hides it while
	 * scrolling down and shows it while scrolling up.
	 */
	private LinearLayout lin_special; 
	private TextView tv_top_title;
	private PullToRefreshListView listview_special;
	private LinearLayout relin_top_1, relin_top_2, relin_top_3, relin_top_4,
			relin_top_5;
	private ImageView img_top_1, img_top_2, img_top_3, img_top_4, img_top_5;
	private ImageView img_top_search; 
	private TextView tv_top_1,tv_top_subscribe, tv_top_2, tv_top_3, tv_top_4, tv_top_5;//顶部填充文字
	private TranslateAnimation myMenuOpen_1,myMenuOpen_2,myMenuOpen_3_1,myMenuOpen_3_2,myMenuOpen_4_1,myMenuOpen_4_2,myMenuOpen_5;
	private LinearLayout lin_cfd,lin_mdd;
	private View view_cfd_check,view_mdd_check;
	private TextView tv_cfd_name,tv_cfd_num,tv_mdd_name,tv_mdd_num;
	
	private PopupWindow popupWindow_1,popupWindow_2,popupWindow_3,popupWindow_4,popupWindow_5;//顶部弹窗列表 
	private ListView lv_special_type_1,lv_special_type_2,lv_special_type_3_1,lv_special_type_3_2,lv_special_type_4_1,lv_special_type_4_2,lv_special_type_5;
	
	private SpecialType1Adapter type1Adapter;
	private SpecialType2Adapter type2Adapter;
	private SpecialType2Adapter type31Adapter;
	private SpecialType3Adapter type32Adapter;
	private SpecialType2Adapter type41Adapter;
	private SpecialType3Adapter type42Adapter;
	private SpecialType1Adapter type5Adapter;
	
	private ViewPager adv_pager;//头部广告ViewPager
	private View view_header;//头部广告头文件
	private ViewGroup viewGroup;//头部广告页数
	/**
	 * Carousel page being shown or about to be shown; starts at 1 because page 0 is a wrap-around
	 * copy of the last image.
	 */
	private int currentItem = 1;//头部广告当前页
	/**
	 * One ImageView per carousel page, _list.size() + 2 in total: page 0 repeats the last image,
	 * the last page repeats the first, and pages 1..n hold the real images.
	 */
	private List<View> advPics = new ArrayList<View>();//头部广告图片
	private List<ImageView> dotList = new ArrayList<ImageView>(); //头部广告页数
	/**
	 * Accumulated results for every page loaded so far; it is backed by the list adapter and is
	 * cleared whenever the filters change or a pull-to-refresh starts.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();//数据集合
	/**
	 * Carousel entries; filled only once, the first time getMessage gets a non-empty "imgs" value.
	 */
	private List<PathMap> _list = new ArrayList<PathMap>();//头部广告数据集合
	private SpecialAdapter adapter;
	private List<PathMap> list_type_1 = new ArrayList<PathMap>();//list顶部填充1
	private List<PathMap> list_type_2 = new ArrayList<PathMap>();//list顶部填充2
	private List<PathMap> list_type_3_1 = new ArrayList<PathMap>();//list顶部填充3 城市
	private List<PathMap> list_type_3_2 = new ArrayList<PathMap>();//list顶部填充3 城市详细区间
	private List<PathMap> list_type_4_1 = new ArrayList<PathMap>();//list顶部填充4 城市
	private List<PathMap> list_type_4_2 = new ArrayList<PathMap>();//list顶部填充4 城市详细区间
	private List<PathMap> list_type_5 = new ArrayList<PathMap>();//list顶部填充5
	private SharedPreferences preferences;
	/**
	 * Query values sent to the server. getList leaves out any that are empty, while getMessage
	 * always sends all five.
	 */
	private String type="",sorting="",trip_cfd="",trip_mdd="",trip_time="";
	private String cfd_name="",cfd_num="",cfd_id="";
	private String mdd_name="",mdd_num="",mdd_id="";

	private MyHandler myHandler = new MyHandler();
	private HttpKit httpKit = HttpKit.create(HttpKit.PLATFORM.OTHER);// 用类名调用create()方法获得对象
	private HttpKit httpKit1 = HttpKit.create(HttpKit.PLATFORM.OTHER);// 用类名调用create()方法获得对象
	/**
	 * PB_page is the 1-based page requested next, total is the result count the server last
	 * reported, and lastVisibleItemPosition lets the scroll listener tell scroll direction.
	 */
	private int PB_page = 1,total = 0,page_size = 10,lastVisibleItemPosition = 0;// ListView
	/**
	 * Selected ids kept apart from the query fields so the check flags can be restored after
	 * getMessage replaces the menu data; the first and second ids cover the left and right columns
	 * of the two-level popups.
	 */
	private String type_id = "",sorting_id = "",cfdall_id = "",cfdfrist_id= "",cfdsecond_id= "",mddall_id= "",mddfrist_id= "",mddsecond_id= "",time_id= "";//记录各筛选项选中的id
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_special);
		// The order matters: findView sets resources and the result adapter, initPopupWindow needs
		// resources and creates the menu adapters, and getMessage's callback notifies those menu
		// adapters.
		findView();
		initPopupWindow();
		getMessage();
		getList();
		
		//检查版本更新
		checkVersion();
	}
	
	/**
	 * 获取列表数据
	 */
	private void getList() {
		// Requests one page of results for the current filters and page number, and appends it to
		// list. Paging code raises PB_page before calling this, and filter or refresh handlers set
		// it back to 1 and clear list first.
		PathMap param = new PathMap();
		param.put("model", "product");
		param.put("act", "search");
		if (!type.equals(""))
			param.put("type", type);
		if (!sorting.equals(""))
			param.put("sorting", sorting);
		if (!trip_cfd.equals(""))
			param.put("trip_cfd", trip_cfd);
		if (!trip_mdd.equals(""))
			param.put("trip_mdd", trip_mdd);
		if (!trip_time.equals(""))
			param.put("trip_time", trip_time);
		param.put("PB_page", PB_page);

		httpKit1.get(SpecialActivity.this, "api/api.php", param,
				new HttpPathMapResp() {
					@Override
					public void success(PathMap result) {
						// The pull-to-refresh indicator is stopped in both callbacks, so it never
						// stays spinning after a pull.
						listview_special.onRefreshComplete();
						// An empty or blank "data" value means this page had no items, and nothing
						// is appended.
						if (!result.get("data").toString().trim().equals("")) {
							list.addAll(result.getList("data", PathMap.class));
							adapter.notifyDataSetChanged();
						}
						// The toast is shown only when the list is still empty after this page;
						// its text comes from the stored "_USER_TOAST" preference, with a built-in
						// default when that key is missing.
						if (list.size() == 0) {
							Toast toast = Toast.makeText(
									SpecialActivity.this,
									preferences.getString("_USER_TOAST", "暂无相关信息"),
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
						// total drives paging: the page count is total / page_size rounded up, so
						// a total of 23 with page_size 10 gives 3 pages.
						total = result.getInt("total");
					}

					@Override
					public void fail(HttpError result) {
						listview_special.onRefreshComplete();
						// Undoes the PB_page++ done by the paging code, so the next scroll to the
						// bottom asks for the same page again; page 1 is kept at 1.
						if (PB_page != 1) {
							PB_page--;
						} else {
							PB_page = 1;
						}
						Toast toast = Toast.makeText(SpecialActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
	}
	
	/**
	 * 获取某些信息
	 */
	private void getMessage(){
		// Fetches the data for the five filter menus and, on the first success, the carousel
		// images. Each menu list is rebuilt from the response, and its "check" flags are set by
		// comparing each id with the stored selection ids, so a choice survives the rebuild.
		PathMap param = new PathMap();
		param.put("model", "product");
		param.put("act", "index");
		param.put("type", type);
		param.put("sorting", sorting);
		param.put("trip_cfd", trip_cfd);
		param.put("trip_mdd", trip_mdd);
		param.put("trip_time", trip_time);
		
		httpKit.get("api/api.php", param, new HttpPathMapResp() {
			
			@Override
			public void success(PathMap result) {
				if(result.get("data") != null){
					//顶部填充集合
					PathMap typetop = result.getList("data", PathMap.class).get(0).getList("top", PathMap.class).get(0);//顶部区间
					//list_1
					list_type_1.clear();
					// Menu 1: an entry is checked only when its id equals type_id; with nothing
					// selected, type_id is "" and nothing is checked unless the server sends an
					// empty id.
					List<PathMap> templist = typetop.getList("type", PathMap.class);
					for(PathMap pathMap:templist){
						if(pathMap.getString("id").equals(type_id))
							pathMap.put("check", true);
						else
							pathMap.put("check", false);
						list_type_1.add(pathMap);
					}
					type1Adapter.notifyDataSetChanged();
					//list_2
					list_type_2.clear();
					templist = typetop.getList("sorting", PathMap.class);
					for(PathMap pathMap:templist){
						if(pathMap.getString("id").equals(sorting_id))
							pathMap.put("check", true);
						else
							pathMap.put("check", false);
						list_type_2.add(pathMap);
					}
					type2Adapter.notifyDataSetChanged();
					//list_3
					PathMap trip_cfd = typetop.getList("trip_cfd", PathMap.class).get(0);
					//集合头数据
					cfd_name = trip_cfd.getList("all", PathMap.class).get(0).getString("name");
					// Header row of the departure menu: its name and count are shown on top of the
					// popup when it opens, and its id is put onto the "leftall" entry.
					cfd_num = trip_cfd.getList("all", PathMap.class).get(0).getString("total");
					cfd_id = trip_cfd.getList("all", PathMap.class).get(0).getString("id");
					// The "leftall" entry becomes row 0 of the left column and also row 0 of the
					// right column, both as the same PathMap, carrying the header id and total.
					PathMap _all = trip_cfd.getList("leftall", PathMap.class).get(0);
					_all.put("id", cfd_id);
					_all.put("total", cfd_num);
					List<PathMap> list_1 = new ArrayList<PathMap>();
					list_1.add(_all);
					list_1.addAll(trip_cfd.getList("message", PathMap.class));
					//默认列表2加载子列表
					boolean hasSelected = false;
					// Marks the left-column entry whose id equals cfdfrist_id; the right-column
					// checks are set separately each time the popup opens.
					for(int i = 0;i<list_1.size();i++){
						if(list_1.get(i).getString("id").equals(cfdfrist_id)){
							list_1.get(i).put("check", true);
						}
						else
							list_1.get(i).put("check", false);
					}
					list_type_3_1.clear();
					list_type_3_2.clear();
					list_type_3_1.addAll(list_1);
					list_type_3_2.add(_all);
					
					// The right column gets the selected left entry's "subset" items after the
					// shared "all" row. A blank subset string is skipped, so getList is never
					// asked for a subset that is missing.
					for(int i = 0;i < list_type_3_1.size();i++){
						if(list_type_3_1.get(i).getString("id").equals(cfdfrist_id)){
							if(list_type_3_1.get(i).get("subset") != null &&
									!list_type_3_1.get(i).get("subset").toString().trim().equals(""))
							list_type_3_2.addAll(list_type_3_1.get(i).getList("subset", PathMap.class));
							hasSelected = true;
						}
					}
					// With no left entry chosen yet, the right column shows the first left entry's
					// subset, which is the "leftall" row built above.
					if(!hasSelected && cfdfrist_id.equals("")){
						if(list_type_3_1.get(0).get("subset") != null)
							list_type_3_2.addAll(list_type_3_1.get(0).getList("subset", PathMap.class));
					}
					type31Adapter.notifyDataSetChanged();
					type32Adapter.notifyDataSetChanged();
					
					//list_4
					PathMap trip_mdd = typetop.getList("trip_mdd", PathMap.class).get(0);
					//集合头数据
					mdd_name = trip_mdd.getList("all", PathMap.class).get(0).getString("name");
					// Destination menu: built exactly like the departure menu above, using
					// trip_mdd, mddfrist_id and the list_type_4 pair.
					mdd_num = trip_mdd.getList("all", PathMap.class).get(0).getString("total");
					mdd_id = trip_mdd.getList("all", PathMap.class).get(0).getString("id");
					_all = trip_mdd.getList("leftall", PathMap.class).get(0);
					_all.put("id", mdd_id);
					_all.put("total", mdd_num);
					list_1 = new ArrayList<PathMap>();
					list_1.add(_all);
					list_1.addAll(trip_mdd.getList("message", PathMap.class));
					//默认列表2加载子列表
					for(int i = 0;i<list_1.size();i++){
						if(list_1.get(i).getString("id").equals(mddfrist_id)){
							list_1.get(i).put("check", true);
						}
						else
							list_1.get(i).put("check", false);
					}
					list_type_4_1.clear();
					list_type_4_2.clear();
					list_type_4_1.addAll(list_1);
					list_type_4_2.add(_all);
					// hasSelected is reset here because it still holds the departure menu's
					// result.
					hasSelected = false;
					for(int i = 0;i < list_type_4_1.size();i++){
						if(list_type_4_1.get(i).getString("id").equals(mddfrist_id)){
							if(list_type_4_1.get(i).get("subset") != null &&
									!list_type_4_1.get(i).get("subset").toString().trim().equals(""))
								list_type_4_2.addAll(list_type_4_1.get(i).getList("subset", PathMap.class));
							hasSelected = true;
						}
					}
					if(!hasSelected && mddfrist_id.equals("")){
						if(list_type_4_1.get(0).get("subset") != null)
							list_type_4_2.addAll(list_type_4_1.get(0).getList("subset", PathMap.class));
					}
					type41Adapter.notifyDataSetChanged();
					type42Adapter.notifyDataSetChanged();
					//list5
					list_type_5.clear();
					// Menu 5 (trip time) uses the same id comparison as menu 1, with time_id.
					templist = typetop.getList("trip_time", PathMap.class);
					for(PathMap pathMap:templist){
						if(pathMap.getString("id").equals(time_id))
							pathMap.put("check", true);
						else
							pathMap.put("check", false);
						list_type_5.add(pathMap);
					}
					type5Adapter.notifyDataSetChanged();
					
					//头部广告
					if(_list.size() == 0){
						// Runs only while _list is empty, so later getMessage calls after filter
						// changes do not rebuild the carousel or add a second set of dots.
						if(!(result.getList("data", PathMap.class).get(0)).get("imgs").toString().trim().equals("")){
							_list.addAll(result.getList("data", PathMap.class).get(0).getList("imgs", PathMap.class));
	
							// Removing first keeps the header from being attached twice; it is
							// added back after the pages and dots exist, and the list adapter is
							// notified so the list lays out again.
							listview_special.getRefreshableView().removeHeaderView(view_header);
							initViewPager();
							listview_special.getRefreshableView().addHeaderView(view_header);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			
			private void initViewPager() {
				// Two extra pages are added for the wrap-around copies, so 3 images give 5 pages
				// (0..4).
				for (int i = 0; i < _list.size() + 2; i++) {
					//加载View
					ImageView view = new ImageView(SpecialActivity.this);
					advPics.add(view);
				}
				adv_pager.setAdapter(new myPagerAdapter());
				adv_pager.setCurrentItem(1);
				adv_pager.setOnPageChangeListener(SpecialActivity.this);
				// A finger on the carousel pauses auto-advance; on release it resumes and the next
				// tick comes after 1 second instead of waiting a full 5 seconds.
				adv_pager.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						switch (arg1.getAction()) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_MOVE:
							isContinue = false;
							break;
						case MotionEvent.ACTION_UP:
							isContinue = true;
							taggletHandler.sleep(1000);
							break;
						default:
							isContinue = true;
							break;
						}
						// Keeps the list from taking over horizontal swipes; returning false still
						// lets the ViewPager handle the touch itself.
						arg0.getParent().requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});
				// 添加圆点
				dotList = new ArrayList<ImageView>();
				// One dot per page, but the dots for the two wrap-around pages are GONE, so the
				// visible dots match the real images and dot 1 starts highlighted.
				for (int i = 0; i < advPics.size(); i++) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					params.setMargins(12, 0, 12, 0);
					ImageView m = new ImageView(SpecialActivity.this);
					if (i == 0) {
						m.setVisibility(View.GONE);
					} else if (i == 1) {
						m.setVisibility(View.VISIBLE);
						m.setBackgroundResource(R.drawable.dian1);
					} else if (i > 1 && i < advPics.size() - 1) {
						m.setVisibility(View.VISIBLE);
						m.setBackgroundResource(R.drawable.dian2);
					} else if (i == advPics.size() - 1) {
						m.setVisibility(View.GONE);
					}

					m.setLayoutParams(params);
					viewGroup.addView(m);
					dotList.add(m);
				}

				// Starts the auto-advance loop; TaggleHandler reschedules itself from then on.
				taggletHandler.sleep(1000);
			}
			
			@Override
			public void fail(HttpError result) {
				Toast toast = Toast.makeText(SpecialActivity.this,
						result.getMessage(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}
	
	/**
	 * 初始化popupwindow
	 */
	private void initPopupWindow(){
		//顶部弹窗popuupwindow_1
		View view = LayoutInflater.from(SpecialActivity.this).inflate(R.layout.popupwindow_type_1, null);
		// Builds the five filter popups once. Popups 1, 2 and 5 hold a single list, and popups 3
		// and 4 hold a left and right column with a header row above them. All of them share the
		// same style, dismiss behaviour and reset-and-reload handling for a chosen item.
		lv_special_type_1 = (ListView) view.findViewById(R.id.lv_type);
		type1Adapter = new SpecialType1Adapter(SpecialActivity.this, list_type_1);
		lv_special_type_1.setAdapter(type1Adapter);
		// Full width and content height; the popup is shown under lin_special by onClick.
		popupWindow_1 = new PopupWindow(view,LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// A background plus outside-touchable lets a tap outside the popup dismiss it, and
		// focusable lets the popup take the back key.
		popupWindow_1.setBackgroundDrawable(new BitmapDrawable());
		popupWindow_1.setOutsideTouchable(true);
		popupWindow_1.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow_1.update();
		popupWindow_1.setTouchable(true);
		popupWindow_1.setFocusable(true);
		// Resets all five tabs rather than only tab 1, since the same reset is used by every popup
		// and whichever tab is highlighted gets cleared.
		popupWindow_1.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				relin_top_1.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_2.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_3.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_4.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_5.setBackgroundResource(R.drawable.main_top_unchecked);
				img_top_1.setImageResource(R.drawable.xiala);
				img_top_2.setImageResource(R.drawable.xiala);
				img_top_3.setImageResource(R.drawable.xiala);
				img_top_4.setImageResource(R.drawable.xiala);
				img_top_5.setImageResource(R.drawable.xiala);
			}
		});
		lv_special_type_1.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Stores the chosen id both as the query value and as type_id, which getMessage
				// uses to check the matching entry again.
				String temp_type = list_type_1.get(arg2).getString("name");
				type_id = type = list_type_1.get(arg2).getString("id");
				tv_top_1.setText(temp_type);
				type1Adapter.notifyDataSetChanged();
				popupWindow_1.dismiss();
				// Any filter change starts over at page 1 with an empty list before reloading, and
				// getMessage is run again so the menus are fetched with the new filters.
				PB_page = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				getList();
				getMessage();
			}
		});

		// 顶部弹窗popuupwindow_2
		View view1 = LayoutInflater.from(SpecialActivity.this).inflate(
				R.layout.popupwindow_type_1, null);
		lv_special_type_2 = (ListView) view1.findViewById(R.id.lv_type);
		type2Adapter = new SpecialType2Adapter(SpecialActivity.this, list_type_2);
		lv_special_type_2.setAdapter(type2Adapter);
		popupWindow_2 = new PopupWindow(view1, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		popupWindow_2.setBackgroundDrawable(new BitmapDrawable());
		popupWindow_2.setOutsideTouchable(true);
		popupWindow_2.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow_2.update();
		popupWindow_2.setTouchable(true);
		popupWindow_2.setFocusable(true);
		popupWindow_2.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				relin_top_1.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_2.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_3.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_4.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_5.setBackgroundResource(R.drawable.main_top_unchecked);
				img_top_1.setImageResource(R.drawable.xiala);
				img_top_2.setImageResource(R.drawable.xiala);
				img_top_3.setImageResource(R.drawable.xiala);
				img_top_4.setImageResource(R.drawable.xiala);
				img_top_5.setImageResource(R.drawable.xiala);
			}
		});
		lv_special_type_2.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The tab text prefers the item's "title" and falls back to its "name" when there
				// is no title.
				String title;
				if(list_type_2.get(arg2).get("title") != null)
					title = list_type_2.get(arg2).getString("title");
				else
					title = list_type_2.get(arg2).getString("name");
				tv_top_2.setText(title);
				// sorting_id and sorting get the same value, as with the other filters.
				sorting_id =sorting =  list_type_2.get(arg2).getString("id");
				type2Adapter.notifyDataSetChanged();
				popupWindow_2.dismiss();
				PB_page = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				getList();
				getMessage();
			}
		});

		// 顶部弹窗popuupwindow_3
		View view2 = LayoutInflater.from(SpecialActivity.this).inflate(R.layout.popupwindow_type_3, null);
		lin_cfd = (LinearLayout) view2.findViewById(R.id.lin_cfd);
		// Giving the header row a listener makes it clickable, so taps on it are consumed and do
		// nothing.
		lin_cfd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		tv_cfd_name = (TextView) view2.findViewById(R.id.tv_type);
		tv_cfd_num = (TextView) view2.findViewById(R.id.tv_num);
		view_cfd_check = view2.findViewById(R.id.view_check);
		// cfdall_id is still empty when onCreate reaches this point, so the header row starts
		// white with its check mark hidden.
		if(!cfdall_id.equals("")){
			lin_cfd.setBackgroundColor(resources.getColor(R.color.bg_checked));
			view_cfd_check.setVisibility(View.VISIBLE);
		}
		else{
			lin_cfd.setBackgroundColor(resources.getColor(R.color.white));
			view_cfd_check.setVisibility(View.INVISIBLE);
		}
		// Left column lists regions, and the right column lists the chosen region's sub-areas.
		lv_special_type_3_1 = (ListView) view2.findViewById(R.id.lv_type_1);
		lv_special_type_3_2 = (ListView) view2.findViewById(R.id.lv_type_2);
		type31Adapter = new SpecialType2Adapter(SpecialActivity.this, list_type_3_1);
		type32Adapter = new SpecialType3Adapter(SpecialActivity.this, list_type_3_2);
		lv_special_type_3_1.setAdapter(type31Adapter);
		lv_special_type_3_2.setAdapter(type32Adapter);
		popupWindow_3 = new PopupWindow(view2, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		popupWindow_3.setBackgroundDrawable(new BitmapDrawable());
		popupWindow_3.setOutsideTouchable(true);
		popupWindow_3.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow_3.update();
		popupWindow_3.setTouchable(true);
		popupWindow_3.setFocusable(true);
		popupWindow_3.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				relin_top_1.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_2.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_3.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_4.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_5.setBackgroundResource(R.drawable.main_top_unchecked);
				img_top_1.setImageResource(R.drawable.xiala);
				img_top_2.setImageResource(R.drawable.xiala);
				img_top_3.setImageResource(R.drawable.xiala);
				img_top_4.setImageResource(R.drawable.xiala);
				img_top_5.setImageResource(R.drawable.xiala);
			}
		});
		// Choosing a left entry only fills the right column; the search runs when a right-column
		// entry is picked.
		lv_special_type_3_1.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				//设置类表一单选
				cfdall_id = "";
				// Single choice: the tapped position is checked and every other entry is unchecked
				// before the adapter refreshes.
				cfdfrist_id =list_type_3_1.get(arg2).getString("id");
				for(int i = 0;i<list_type_3_1.size();i++){
					if(i != arg2)
						list_type_3_1.get(i).put("check", false);
					else
						list_type_3_1.get(i).put("check", true);
				}
				type31Adapter.notifyDataSetChanged();
				//加载子列表，添加‘全部’
				lin_cfd.setBackgroundColor(resources.getColor(R.color.white));
				view_cfd_check.setVisibility(View.INVISIBLE);
				// The right column is rebuilt with a new "all" row that carries the left entry's
				// title, id and total, so picking it searches the whole region.
				list_type_3_2.clear();
				PathMap all = new PathMap();
				all.put("title", list_type_3_1.get(arg2).getString("title"));
				all.put("name", "全部");
				all.put("id", list_type_3_1.get(arg2).getString("id"));
				all.put("total", list_type_3_1.get(arg2).getString("total"));
				list_type_3_2.add(all);
				if(list_type_3_1.get(arg2).get("subset") != null)
					list_type_3_2.addAll(list_type_3_1.get(arg2).getList("subset", PathMap.class));
				type32Adapter.notifyDataSetChanged();
				
				// The right column is hidden until MyHandler handles MENU_OPEN_ANIM_3_2, which
				// slides it in and makes it visible again.
				lv_special_type_3_2.setVisibility(View.INVISIBLE);
				myHandler.sendEmptyMessage(MENU_OPEN_ANIM_3_2);
			}
		});
		
		lv_special_type_3_2.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				lin_cfd.setBackgroundColor(resources.getColor(R.color.white));
				view_cfd_check.setVisibility(View.INVISIBLE);
				String temp_type;
				// Row 0 is the "all" row, so its title (the region name) is shown rather than its
				// generic name.
				if(arg2 == 0)
					temp_type = list_type_3_2.get(arg2).getString("title");
				else
					temp_type = list_type_3_2.get(arg2).getString("name");
				// A null title falls back to the default departure label.
				tv_top_3.setText(temp_type == null?"出发地":temp_type);
				cfdall_id = "";
				// cfdsecond_id is what onClick uses to check the matching right-column row the
				// next time the popup opens.
				cfdsecond_id = trip_cfd = list_type_3_2.get(arg2).getString("id");
				type32Adapter.notifyDataSetChanged();
				popupWindow_3.dismiss();
				PB_page = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				getList();
				getMessage();
			}
		});

		// 顶部弹窗popuupwindow_4
		View view3 = LayoutInflater.from(SpecialActivity.this).inflate(R.layout.popupwindow_type_3, null);
		// Destination popup: same layout and behaviour as the departure popup, using lin_mdd, the
		// list_type_4 pair and the mdd ids.
		lin_mdd = (LinearLayout) view3.findViewById(R.id.lin_cfd);
		lin_mdd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		tv_mdd_name = (TextView) view3.findViewById(R.id.tv_type);
		tv_mdd_num = (TextView) view3.findViewById(R.id.tv_num);
		view_mdd_check = view3.findViewById(R.id.view_check);
		// mddall_id is also still empty here, so this header row starts unchecked.
		if(!mddall_id.equals("")){
			lin_mdd.setBackgroundColor(resources.getColor(R.color.bg_checked));
			view_mdd_check.setVisibility(View.VISIBLE);
		}
		else{
			lin_mdd.setBackgroundColor(resources.getColor(R.color.white));
			view_mdd_check.setVisibility(View.INVISIBLE);
		}
		lv_special_type_4_1 = (ListView) view3.findViewById(R.id.lv_type_1);
		lv_special_type_4_2 = (ListView) view3.findViewById(R.id.lv_type_2);
		type41Adapter = new SpecialType2Adapter(SpecialActivity.this, list_type_4_1);
		type42Adapter = new SpecialType3Adapter(SpecialActivity.this, list_type_4_2);
		lv_special_type_4_1.setAdapter(type41Adapter);
		lv_special_type_4_2.setAdapter(type42Adapter);
		popupWindow_4 = new PopupWindow(view3, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		popupWindow_4.setBackgroundDrawable(new BitmapDrawable());
		popupWindow_4.setOutsideTouchable(true);
		popupWindow_4.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow_4.update();
		popupWindow_4.setTouchable(true);
		popupWindow_4.setFocusable(true);
		popupWindow_4.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				relin_top_1.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_2.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_3.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_4.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_5.setBackgroundResource(R.drawable.main_top_unchecked);
				img_top_1.setImageResource(R.drawable.xiala);
				img_top_2.setImageResource(R.drawable.xiala);
				img_top_3.setImageResource(R.drawable.xiala);
				img_top_4.setImageResource(R.drawable.xiala);
				img_top_5.setImageResource(R.drawable.xiala);
			}
		});
		// Same single-choice and right-column rebuild as the departure left column, using
		// MENU_OPEN_ANIM_4_2.
		lv_special_type_4_1.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				//设置类表一单选
				mddall_id = "";
				mddfrist_id =list_type_4_1.get(arg2).getString("id");
				for(int i = 0;i<list_type_4_1.size();i++){
					if(i != arg2)
						list_type_4_1.get(i).put("check", false);
					else
						list_type_4_1.get(i).put("check", true);
				}
				type41Adapter.notifyDataSetChanged();
				//加载子列表，添加‘全部’
				lin_mdd.setBackgroundColor(resources.getColor(R.color.white));
				view_mdd_check.setVisibility(View.INVISIBLE);
				list_type_4_2.clear();
				PathMap all = new PathMap();
				all.put("title", list_type_4_1.get(arg2).getString("title"));
				all.put("name", "全部");
				all.put("id", list_type_4_1.get(arg2).getString("id"));
				all.put("total", list_type_4_1.get(arg2).getString("total"));
				list_type_4_2.add(all);
				if(list_type_4_1.get(arg2).get("subset") != null)
					list_type_4_2.addAll(list_type_4_1.get(arg2).getList("subset", PathMap.class));
				type42Adapter.notifyDataSetChanged();
				
				lv_special_type_4_2.setVisibility(View.INVISIBLE);
				myHandler.sendEmptyMessage(MENU_OPEN_ANIM_4_2);
			}
		});
		
		// Same as the departure right column: row 0 shows its title, null falls back to the
		// default destination label, and the id goes into trip_mdd and mddsecond_id.
		lv_special_type_4_2.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				lin_mdd.setBackgroundColor(resources.getColor(R.color.white));
				view_mdd_check.setVisibility(View.INVISIBLE);
				String temp_type;
				if(arg2 == 0)
					temp_type = list_type_4_2.get(arg2).getString("title");
				else
					temp_type = list_type_4_2.get(arg2).getString("name");
				tv_top_4.setText(temp_type == null?"目的地":temp_type);
				mddall_id = "";
				mddsecond_id = trip_mdd = list_type_4_2.get(arg2).getString("id");
				type42Adapter.notifyDataSetChanged();
				popupWindow_4.dismiss();
				PB_page = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				getList();
				getMessage();
			}
		});

		// 顶部弹窗popuupwindow_5
		View view4 = LayoutInflater.from(SpecialActivity.this).inflate(R.layout.popupwindow_type_1, null);
		// Trip-time popup: a single list reusing the menu-1 layout and adapter type.
		lv_special_type_5 = (ListView) view4.findViewById(R.id.lv_type);
		type5Adapter = new SpecialType1Adapter(SpecialActivity.this, list_type_5);
		lv_special_type_5.setAdapter(type5Adapter);
		popupWindow_5 = new PopupWindow(view4, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		popupWindow_5.setBackgroundDrawable(new BitmapDrawable());
		popupWindow_5.setOutsideTouchable(true);
		popupWindow_5.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow_5.update();
		popupWindow_5.setTouchable(true);
		popupWindow_5.setFocusable(true);
		popupWindow_5.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				relin_top_1.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_2.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_3.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_4.setBackgroundResource(R.drawable.main_top_unchecked);
				relin_top_5.setBackgroundResource(R.drawable.main_top_unchecked);
				img_top_1.setImageResource(R.drawable.xiala);
				img_top_2.setImageResource(R.drawable.xiala);
				img_top_3.setImageResource(R.drawable.xiala);
				img_top_4.setImageResource(R.drawable.xiala);
				img_top_5.setImageResource(R.drawable.xiala);
			}
		});
		lv_special_type_5.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// time_id and trip_time get the same id, and then the usual reset and reload
				// follows.
				String temp_type = list_type_5.get(arg2).getString("name");
				time_id = trip_time = list_type_5.get(arg2).getString("id");
				tv_top_5.setText(temp_type);
				type5Adapter.notifyDataSetChanged();
				popupWindow_5.dismiss();
				PB_page = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				getList();
				getMessage();
			}
		});
	}
	
	/**
	 * 初始化控件
	 */
	private void findView() {
		// Looks up the top bar, carousel header, filter bar and result list, and attaches every
		// listener for scrolling, paging, refresh and item taps. preferences is set here and read
		// later by getList and onClick.
		resources = getResources();
		preferences = Common.getSharedPreferences(getApplicationContext());
		//顶部订阅
		tv_top_subscribe = (TextView) findViewById(R.id.tv_top_subscribe);
		// The subscribe and search buttons are made visible and handled in onClick.
		tv_top_subscribe.setVisibility(View.VISIBLE);
		tv_top_subscribe.setOnClickListener(this);
		//顶部填充文字
		tv_top_1 = (TextView) findViewById(R.id.tv_top_1);
		tv_top_2 = (TextView) findViewById(R.id.tv_top_2);
		tv_top_3 = (TextView) findViewById(R.id.tv_top_3);
		tv_top_4 = (TextView) findViewById(R.id.tv_top_4);
		tv_top_5 = (TextView) findViewById(R.id.tv_top_5);
		img_top_search = (ImageView) findViewById(R.id.img_top_search);
		img_top_search.setVisibility(View.VISIBLE);
		img_top_search.setOnClickListener(this);
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("E特价");
		//头部控件
		view_header = View.inflate(getApplicationContext(), R.layout.item_viewpager, null);
		adv_pager = (ViewPager) view_header.findViewById(R.id.adv_pager);
		viewGroup = (ViewGroup) view_header.findViewById(R.id.viewGroup);
		//主体部分
		lin_special = (LinearLayout) findViewById(R.id.lin_special);
		listview_special = (PullToRefreshListView) findViewById(R.id.listview_special);
		//加载数据
		final ListView listview = listview_special.getRefreshableView();
		adapter = new SpecialAdapter(SpecialActivity.this, list);
		listview.setAdapter(adapter);
		//顶部填充
		relin_top_1 = (LinearLayout) findViewById(R.id.relin_top_1);
		relin_top_1.setOnClickListener(this);
		img_top_1 = (ImageView) findViewById(R.id.img_top_1);
		relin_top_2 = (LinearLayout) findViewById(R.id.relin_top_2);
		relin_top_2.setOnClickListener(this);
		img_top_2 = (ImageView) findViewById(R.id.img_top_2);
		relin_top_3 = (LinearLayout) findViewById(R.id.relin_top_3);
		relin_top_3.setOnClickListener(this);
		img_top_3 = (ImageView) findViewById(R.id.img_top_3);
		relin_top_4 = (LinearLayout) findViewById(R.id.relin_top_4);
		relin_top_4.setOnClickListener(this);
		img_top_4 = (ImageView) findViewById(R.id.img_top_4);
		relin_top_5 = (LinearLayout) findViewById(R.id.relin_top_5);
		relin_top_5.setOnClickListener(this);
		img_top_5 = (ImageView) findViewById(R.id.img_top_5);
		//事件处理
		listview.setOnScrollListener(new OnScrollListener() {
			// Scroll direction recorded by onScroll; it starts true so the filter bar stays
			// visible until the first downward scroll.
			boolean is_visible = true;
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				//顶部填充动画效果
				case OnScrollListener.SCROLL_STATE_IDLE://滚动结束
					//获取总页数，当屏幕接近底部时自动加载
					if(is_visible)
						lin_special.setVisibility(View.VISIBLE);
					else{
						lin_special.setVisibility(View.GONE);
					}
					// When the last row is visible after scrolling stops, the next page is
					// requested unless PB_page already equals the page count or total is still 0.
					if (listview.getLastVisiblePosition() == listview.getCount() - 1) {
						if (total != 0) {
							// Page count rounded up: total 23 and page_size 10 give 2, then 3
							// because 23 % 10 is 3.
							int pages = total / page_size;
							if (total % page_size != 0)
								pages++;
							if (pages == PB_page) {
								Log.v("load", "no");
							} else {
								Log.v("load", "ok");
								PB_page++;
								adapter.notifyDataSetChanged();
								getList();
							}
						} else {
							Log.v("load", "no");
						}
					} 
					break;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Moving down hides the bar and moving up shows it; an unchanged first row leaves
				// is_visible as it was. The bar itself only changes when scrolling stops.
				if(firstVisibleItem > lastVisibleItemPosition){
					is_visible = false;//隐藏
				}else if(firstVisibleItem < lastVisibleItemPosition){
					is_visible = true;//显示
				}
				lastVisibleItemPosition = firstVisibleItem;
			}
		});
		//点击列表
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The review text is read from the tapped row's view and passed on with the trip
				// id.
				TextView tv = (TextView) arg1.findViewById(R.id.tv_special_icon_1);
				startActivity(new Intent(SpecialActivity.this, DetailActivity.class)
					.putExtra("id_web_trip", list.get((int) arg0.getAdapter().getItemId(arg2)).getString("id_web_trip"))
					.putExtra("trip_review", tv.getText().toString()));//传附加值
			}
		});
		//刷新数据
		listview_special.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-to-refresh reloads only the results at page 1 with the current filters; the
				// menus and carousel are kept.
				PB_page = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				getList();
			}
		});
		//上拉加载
		listview_special.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Same page check as the scroll listener: with total 23 and page_size 10 there are
				// 3 pages, so PB_page 3 stops further loads.
				if (total != 0) {
					int pages = total / page_size;
					if (total % page_size != 0)
						pages++;
					if (pages == PB_page) {
						Log.v("load", "no");
					} else {
						Log.v("load", "ok");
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

	/**
	 * Handles the subscribe and search buttons and opens the filter popups.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_top_subscribe://订阅
			// A non-empty stored "_USER_ID" counts as logged in; otherwise the login screen opens
			// instead of the subscription screen.
			if(!preferences.getString("_USER_ID", "").equals(""))
				startActivity(new Intent(SpecialActivity.this, SubscribeActivity.class));
			else
				startActivity(new Intent(SpecialActivity.this, LoginActivity.class));
			break;
		case R.id.img_top_search:
			startActivity(new Intent(SpecialActivity.this, SpecialSearchActivity.class));
			break;
		case R.id.relin_top_1:
			// Does nothing until getMessage has filled this menu, so an empty popup is never
			// shown.
			if(list_type_1.size() == 0)
				return;
			// Highlights the tab and flips its arrow; the popup's dismiss listener undoes both.
			if(!popupWindow_1.isShowing()){
				relin_top_1.setBackgroundResource(R.drawable.main_top_checked);
				img_top_1.setImageResource(R.drawable.shangla);
				popupWindow_1.showAsDropDown(lin_special);
				myHandler.sendEmptyMessage(MENU_OPEN_ANIM_1);
			}
			break;
		case R.id.relin_top_2:
			if(list_type_2.size() == 0)
				return;
			if(!popupWindow_2.isShowing()){
				relin_top_2.setBackgroundResource(R.drawable.main_top_checked);
				img_top_2.setImageResource(R.drawable.shangla);
				popupWindow_2.showAsDropDown(lin_special);
				myHandler.sendEmptyMessage(MENU_OPEN_ANIM_2);
			}
			break;
		case R.id.relin_top_3:
			if(list_type_3_1.size() == 0)
				return;
			if(!popupWindow_3.isShowing()){
				relin_top_3.setBackgroundResource(R.drawable.main_top_checked);
				img_top_3.setImageResource(R.drawable.shangla);
				// Right-column checks are set again on every open from cfdsecond_id, because
				// getMessage and the left-column handler rebuild that column without them.
				for(int i = 0;i<list_type_3_2.size();i++){
					if(list_type_3_2.get(i).getString("id").equals(cfdsecond_id))
						list_type_3_2.get(i).put("check", true);
					else
						list_type_3_2.get(i).put("check", false);
				}
				type32Adapter.notifyDataSetChanged();
				
				tv_cfd_name.setText(cfd_name);
				tv_cfd_num.setText(cfd_num);
				popupWindow_3.showAsDropDown(lin_special);
				
				// Both columns slide in when the popup opens.
				myHandler.sendEmptyMessage(MENU_OPEN_ANIM_3_1);
				myHandler.sendEmptyMessage(MENU_OPEN_ANIM_3_2);
			}
			break;
		case R.id.relin_top_4:
			if(list_type_4_1.size() == 0)
				return;
			if(!popupWindow_4.isShowing()){
				relin_top_4.setBackgroundResource(R.drawable.main_top_checked);
				img_top_4.setImageResource(R.drawable.shangla);
				for(int i = 0;i<list_type_4_2.size();i++){
					if(list_type_4_2.get(i).getString("id").equals(mddsecond_id))
						list_type_4_2.get(i).put("check", true);
					else
						list_type_4_2.get(i).put("check", false);
				}
				type42Adapter.notifyDataSetChanged();
				
				tv_mdd_name.setText(mdd_name);
				tv_mdd_num.setText(mdd_num);
				popupWindow_4.showAsDropDown(lin_special);
				
				myHandler.sendEmptyMessage(MENU_OPEN_ANIM_4_1);
				myHandler.sendEmptyMessage(MENU_OPEN_ANIM_4_2);
			}
			break;
		case R.id.relin_top_5:
			if(list_type_5.size() == 0)
				return;
			if(!popupWindow_5.isShowing()){
				relin_top_5.setBackgroundResource(R.drawable.main_top_checked);
				img_top_5.setImageResource(R.drawable.shangla);
				popupWindow_5.showAsDropDown(lin_special);
				myHandler.sendEmptyMessage(MENU_OPEN_ANIM_5);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 动画效果：
	 * 1.顶部填充1、2、3、4、5动画
	 */
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler{

		/**
		 * Handles the MENU_OPEN_ANIM_* codes sent after a popup is shown or a column is rebuilt,
		 * and starts the matching slide-in animation. Sending through the handler runs it on a
		 * later pass of the main loop, after showAsDropDown or the column rebuild has returned.
		 */
		@Override
		public void handleMessage(Message msg) {
			// A null message is ignored.
			if(msg == null)
				return;
			super.handleMessage(msg);
			switch (msg.what) {
			case MENU_OPEN_ANIM_1:
				startPopupWindowType1();
				break;
			case MENU_OPEN_ANIM_2:
				startPopupWindowType2();
				startPopupWindowType3_1();
				break;
			case MENU_OPEN_ANIM_3_1:
				startPopupWindowType3_1();
				break;
			// This and the 4_2 case also make the right column visible again after the item-click
			// handler hid it.
			case MENU_OPEN_ANIM_3_2:
				startPopupWindowType3_2();
				lv_special_type_3_2.setVisibility(View.VISIBLE);
				break;
			case MENU_OPEN_ANIM_4_1:
				startPopupWindowType4_1();
				break;
			case MENU_OPEN_ANIM_4_2:
				startPopupWindowType4_2();
				lv_special_type_4_2.setVisibility(View.VISIBLE);
				break;
			case MENU_OPEN_ANIM_5:
				startPopupWindowType5();
				break;

			default:
				break;
			}
		}
	}
	//顶部填充加载动画
	private void startPopupWindowType1() {
		// Each slide-in starts the list one pixel more than its own height above its final place
		// and moves it down to 0 over 300 ms. The height is read when the message is handled, so a
		// list that is not yet laid out reports 0 and barely moves.
		myMenuOpen_1 = new TranslateAnimation(0.0f, 0.0f, -(lv_special_type_1
				.getHeight() + 1), 0.0f);
		myMenuOpen_1.setDuration(300);
		lv_special_type_1.startAnimation(myMenuOpen_1);
	}
	@SuppressLint("HandlerLeak")
	private void startPopupWindowType2() {
		myMenuOpen_2 = new TranslateAnimation(0.0f, 0.0f, -(lv_special_type_2
				.getHeight() + 1), 0.0f);
		myMenuOpen_2.setDuration(300);
		lv_special_type_2.startAnimation(myMenuOpen_2);
	}
	private void startPopupWindowType3_1() {
		myMenuOpen_3_1 = new TranslateAnimation(0.0f, 0.0f, -(lv_special_type_3_1
				.getHeight() + 1), 0.0f);
		myMenuOpen_3_1.setDuration(300);
		lv_special_type_3_1.startAnimation(myMenuOpen_3_1);
	}
	private void startPopupWindowType3_2() {
		myMenuOpen_3_2 = new TranslateAnimation(0.0f, 0.0f, -(lv_special_type_3_2
				.getHeight() + 1), 0.0f);
		myMenuOpen_3_2.setDuration(300);
		lv_special_type_3_2.startAnimation(myMenuOpen_3_2);
	}
	private void startPopupWindowType4_1() {
		myMenuOpen_4_1 = new TranslateAnimation(0.0f, 0.0f, - (lv_special_type_4_1
				.getHeight() + 1), 0.0f);
		myMenuOpen_4_1.setDuration(300);
		lv_special_type_4_1.startAnimation(myMenuOpen_4_1);
	}
	
	private void startPopupWindowType4_2() {
		myMenuOpen_4_2 = new TranslateAnimation(0.0f, 0.0f, - (lv_special_type_4_2
				.getHeight() + 1), 0.0f);
		myMenuOpen_4_2.setDuration(300);
		lv_special_type_4_2.startAnimation(myMenuOpen_4_2);
	}

	private void startPopupWindowType5() {
		myMenuOpen_5 = new TranslateAnimation(0.0f, 0.0f, -(lv_special_type_5
				.getHeight() + 1), 0.0f);
		myMenuOpen_5.setDuration(300);
		lv_special_type_5.startAnimation(myMenuOpen_5);
	}
	
	/**
	 * 滚动停止状态改变调用此方法
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	/**
	 * 页面滚动的时候调用此方法
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// Keeps the surrounding list from intercepting touches while the carousel is moving.
		adv_pager.getParent().requestDisallowInterceptTouchEvent(true);
	}
	/**
	 * 新页面的任何页面调用选择
	 */
	@Override
	public void onPageSelected(int arg0) {
		// Maps the wrap-around pages back to real pages so the carousel loops. With 3 images
		// (pages 0..4), landing on 0 jumps to 3, landing on 4 jumps to 1, and pages 1..3 stay put.
		int newPosition = 0;
		if (arg0 == 0) {
			newPosition = _list.size();
		} else if (arg0 == _list.size() + 1) {
			newPosition = 1;
		} else {
			newPosition = arg0;
		}
		if (arg0 != newPosition) {
			currentItem = newPosition;
		} else {
			currentItem = arg0;
		}
		// The jump is made without animation, so the switch from a copy to the real page is not
		// visible.
		adv_pager.setCurrentItem(currentItem, false);
		// The highlighted dot is the one whose index equals the page number; the two wrap-around
		// dots are GONE, so one real dot is always lit.
		for (int i = 0; i < dotList.size(); i++) {
			if (i == currentItem) {
				dotList.get(i).setBackgroundResource(R.drawable.dian1);
			} else {
				dotList.get(i).setBackgroundResource(R.drawable.dian2);
			}
		}
	}
	/**
	 * 定义ViewPager适配器
	 */
	private class myPagerAdapter extends PagerAdapter {

		/**
		 * Serves the ImageViews already made in advPics, one per page, and fills each one with its
		 * image when it is instantiated.
		 */
		@Override
		public int getCount() {
			// Equals _list.size() + 2 once initViewPager has run.
			return advPics.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			((ViewPager) container).removeView(advPics.get(position));
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			((ViewPager) container).addView(advPics.get(position));
			// Page 0 shows the last image, the last page shows the first image, and page p in
			// between shows _list item p - 1.
			if(advPics.get(position) != null){
				if (position == 0) {
					ImageView img = (ImageView) advPics.get(position);
					img.setTag(_list.get(_list.size()-1).getString("trip_img"));
					// A path that contains "nophoto" or is empty gets the local placeholder image
					// instead of going through the image cache.
					if(!_list.get(_list.size()-1).getString("trip_img").contains("nophoto") && !_list.get(_list.size()-1).getString("trip_img").equals(""))
						ImageUtil.IMAGE_SD_CACHE.get(_list.get(_list.size()-1).getString("trip_img"), img);
					else
						img.setImageResource(R.drawable.icon_5_2);
					img.setScaleType(ScaleType.FIT_XY);
				} else if (position == advPics.size() - 1) {
					ImageView img = (ImageView) advPics.get(position);
					img.setTag(_list.get(0).getString("trip_img"));
					if(!_list.get(0).getString("trip_img").contains("nophoto") && !_list.get(0).getString("trip_img").equals(""))
						ImageUtil.IMAGE_SD_CACHE.get(_list.get(0).getString("trip_img"), img);
					else
						img.setImageResource(R.drawable.icon_5_2);
					img.setScaleType(ScaleType.FIT_XY);
				} else {
					ImageView img = (ImageView) advPics.get(position);
					img.setTag(_list.get(position - 1).getString("trip_img"));
					if(!_list.get(position - 1).getString("trip_img").contains("nophoto") && !_list.get(position - 1).getString("trip_img").equals(""))
						ImageUtil.IMAGE_SD_CACHE.get(_list.get(position - 1).getString("trip_img"), img);
					else
						img.setImageResource(R.drawable.icon_5_2);
					img.setScaleType(ScaleType.FIT_XY);
				}
				// With 3 images: page 0 opens item (0+2)%3 = 2, page 4 opens (4+2)%3 = 0, and page
				// 2 opens (2+2)%3 = 1, which matches the image each page shows.
				advPics.get(position).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// the wrap-around pages 0 and size+1 stand for the last and the first item
						startActivity(new Intent(SpecialActivity.this, DetailActivity.class)
									.putExtra("id_web_trip", _list.get((position + _list.size() - 1) % _list.size()).getString("id_web_trip")));
					}
				});
			}
			return advPics.get(position);
		}

	}
	/**
	 * 定时器自动变换 isContinue
	 */
	private boolean isContinue = true;
	/**
	 * Auto-advance timer for the carousel, with at most one pending tick at a time; isContinue is
	 * cleared while a finger is down and in onDestroy.
	 */
	@SuppressLint("HandlerLeak")
	private class TaggleHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Shows currentItem with animation, schedules the next tick in 5 seconds, then moves
			// currentItem on. When the pager lands on a wrap-around copy, onPageSelected jumps
			// back to the real page and sets currentItem.
			if (isContinue) {
				adv_pager.setCurrentItem(currentItem, true);
				taggletHandler.sleep(1000 * 5);
				// Reaching advPics.size() sets currentItem back to 1, the first real page.
				if (currentItem >= advPics.size()) {
					currentItem = 1;
				} else {
					currentItem++;
				}
			}
		}

		/**
		 * Clears any queued tick before queueing the new one, so repeated calls from touch-up and
		 * initViewPager never stack into faster cycling.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

	private TaggleHandler taggletHandler = new TaggleHandler();

	/** The carousel stops with the screen: no tick is left queued or scheduled again. */
	@Override
	protected void onDestroy() {
		isContinue = false;
		taggletHandler.removeMessages(0);
		super.onDestroy();
	}
	
	
	/**********************************版本更新**************************************************/
	private HttpKit httpKit_version = HttpKit
			.create(HttpKit.PLATFORM.OTHER);
	//version发送
	private void checkVersion(){
		// Asks the server for the latest Android version and offers the update dialog when its
		// number is higher than the installed version code.
		PathMap param = new PathMap();
		param.put("model", "version");
		param.put("act", "android");
		httpKit_version.get("api/api.php", param, new HttpPathMapResp() {
			
			@Override
			public void success(PathMap result) {
				// A missing "data" value means nothing is offered; a failure only shows the error
				// as a toast.
				if(result.get("data") != null){
					PathMap map = result.getPathMap("data");
					int verCode = getVersionCode(getApplicationContext());
					// The server's "ver_num" is compared as an int with the installed version
					// code; the string form of the same field is what the dialog shows and what
					// goes into the download file name.
					if(verCode < map.getInt("ver_num")){
						initVersionDialog(map.getString("ver_num"), map.getString("ver_description"), map.getString("ver_url"));
					}
				}
			}
			
			@Override
			public void fail(HttpError result) {
				Toast toast = Toast.makeText(SpecialActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
		
	}
	
	/**
	 * Returns the installed versionCode from the package manager, or 0 when the lookup throws.
	 */
	private int getVersionCode(Context ctx) {  
	    int versionCode = 0;  
	    try {  
	        //获取软件版本号，对应AndroidManifest.xml下android:versionCode  
	        PackageManager pm = ctx.getPackageManager();
	        PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
	        versionCode = pi.versionCode;  
	    } catch (Exception e) {  
	    }  
	    return versionCode;  
	}
	
	private void initVersionDialog(final String versionNum,final String versionDescription,final String versionUrl){
		// show() is called before setContentView on the window, so the dialog's window exists when
		// its content is replaced with the custom layout and resized to full width.
		final AlertDialog dialog = new AlertDialog.Builder(SpecialActivity.this).create();  
		dialog.show();  
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();  
		window.setContentView(R.layout.dialog_version);  
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);  
		//获取控件
		TextView tv_version_num = (TextView) window.findViewById(R.id.tv_version_num);
		TextView tv_version_description = (TextView) window.findViewById(R.id.tv_version_description);
		Button btn_version_up = (Button) window.findViewById(R.id.btn_version_up);
		Button btn_version_cancel = (Button) window.findViewById(R.id.btn_version_cancel);
		//填充数据
		tv_version_num.setText(versionNum);
		tv_version_description.setText(versionDescription);
		//监听
		btn_version_up.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				//创建更新升级service
				bundle.putString("appname", new File(Environment.getExternalStorageDirectory(),"etravel["+versionNum+"].apk").getAbsolutePath());
				bundle.putString("url", versionUrl);
				startService(new Intent(getApplicationContext(),UpVersionService.class).putExtras(bundle));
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
}
