/*
 * Builds the screen for adding a subscription: it downloads the subscription types, lays them out
 * three per row, and on each type tap fetches that type's fields from the type's own api URL. The
 * field response adds rows for departure place, destination and start or end dates; place rows
 * open two-level drop-down lists in pop-up windows, date rows open date pickers. Choices land in
 * trip_cfd, trip_mdd and the list_time_canshu entries, which the confirm button sends with the
 * type id and the stored user id before closing with result 1. List slide-ins are posted through
 * MyHandler.
 */
package com.ralterex.etravel.special;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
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
import com.ralterex.etravel.adapter.SpecialType2Adapter;
import com.ralterex.etravel.adapter.SpecialType3Adapter;
import com.ralterex.etravel.util.Common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** 
 * 订阅的类型选择界面
 */
public class SubscribeTypeActivity extends BaseActivity implements View.OnClickListener{
	
	private LinearLayout lin_subscribe_type;//存放类型(三个)
	private LinearLayout lin_subscribe_time;//存放时间\出发地\目的地信息的总容器
	private TextView tv_subscribe_name;//订阅的项目名称
	private View view_top;//最顶层的定位点
	private LinearLayout lin_cfd;//出发地
	private TextView tv_cfd_name;//出发地的名称
	private TextView tv_cfd_num;//出发地出发次数
	private View view_cfd_check;//出发地选择
	private LinearLayout lin_mdd;//目的地
	private TextView tv_mdd_name;//目的地的标题
	private TextView tv_mdd_num;//目的地的发团数量
	private View view_mdd_check;//目的地选择
	private TextView tv_ok;//确定按钮
	
	private TextView tv_top_title;//顶部的标题
	private ImageView img_top_back;//顶部的返回键
	
	private TextView tv_subscribe_start_time;//订阅的出发日期
	private TextView tv_subscribe_end_time;//订阅的停止日期
	private TextView tv_subscribe_startaddr;//订阅的出发地
	private TextView tv_subscribe_endaddr;//订阅的目的地
	
	private Resources resources;
	private SharedPreferences preferences;
	
	/**
	 * Filled by initType with exactly one TextView per entry of list_type and in the same order,
	 * so index i here is type i there; changeType relies on that match.
	 */
	private List<TextView> list_subscribe_type=new ArrayList<TextView>();//订阅的类型
	/**
	 * Used for the type list request and for the final submit; httpKit1 below carries only the
	 * per-type field request.
	 */
	private HttpKit httpKit=HttpKit.create(HttpKit.PLATFORM.OTHER);//网络请求1
	private HttpKit httpKit1=HttpKit.create(HttpKit.PLATFORM.OTHER);//网络请求2
	
	/**
	 * Raw type entries from the server, each read for "name", "id" and "api"; it stays empty until
	 * getType succeeds.
	 */
	private List<PathMap> list_type = new ArrayList<>();//订阅的种类总集合

	//定义的构想信息(出发地)
	private PopupWindow popupWindow_3;
	private ListView lv_special_type_3_1;//第一列目
	private ListView lv_special_type_3_2;//第二列目
	/**
	 * Top-level departure entries; each is a map with title, id, total, a "check" flag for the
	 * single selected row and a "subset" list of children.
	 */
	private List<PathMap> list_type_3_1=new ArrayList<>();//第一列目的信息
	/**
	 * Second-level rows for the selected top-level entry: a synthetic first row named 全部 standing
	 * for the parent itself, followed by the parent's subset.
	 */
	private List<PathMap> list_type_3_2=new ArrayList<>();//第二列目的信息
	private SpecialType2Adapter type31Adapter;//第一列问适配器
	private SpecialType3Adapter type32Adapter;//第二列问适配器
	
	//定义的构想信息(目的地)
	private PopupWindow popupWindow_4;
	private ListView lv_special_type_4_1;//第一列目
	private ListView lv_special_type_4_2;//第二列目
	private List<PathMap> list_type_4_1=new ArrayList<>();//第一列目的信息
	private List<PathMap> list_type_4_2=new ArrayList<>();//第二列目的信息
	private SpecialType2Adapter type41Adapter;//第一列问适配器
	private SpecialType3Adapter type42Adapter;//第二列问适配器

	/**
	 * Empty until changeType picks a type; checkMessage refuses to submit while it is still empty.
	 */
	private String type_id="";//订阅的类型id
	/**
	 * Empty means no departure was picked, and keepMessage then leaves the "cfd" parameter out of
	 * the request.
	 */
	private String trip_cfd="";//订阅的出发地id
	private String cfd_num = "";//订阅的出发地出团数量
	private String trip_mdd="";//订阅的目的地id
	private String mdd_num = "";//订阅的目的地出团数量
	private String cfd_name="";//订阅的出发地名称
	/**
	 * Value restored into trip_cfd when the header row of the departure pop-up is tapped.
	 */
	private String cfd_id="";//订阅的出发地id
	private String mdd_name="";//订阅的目的地名称
	private String mdd_id="";//订阅的目的地id
	
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that builds the activity.
	 */
	private MyHandler myHandler=new MyHandler();
	
	//列表滑出动画的消息代码
	private final int MENU_OPEN_ANIM_3_1 = 3;
	private final int MENU_OPEN_ANIM_3_2 = 4;
	private final int MENU_OPEN_ANIM_4_1 = 5;
	private final int MENU_OPEN_ANIM_4_2 = 6;
	
	//定义时间框处的数据
	private List<PathMap> list_time = new ArrayList<>();//time\出发地\目的地数据获取集合
	/**
	 * Parallel to list_time by index: entry i holds the sqltype of list_time entry i and the date
	 * picked for it ("sqlcontent"), with an empty string meaning nothing picked yet.
	 */
	private List<PathMap> list_time_canshu = new ArrayList<>();//time\出发地\目的地数据传输集合

	/**
	 * Turns the MENU_OPEN_ANIM_* codes into slide-in animations, so an animation requested from a
	 * click handler runs on a later turn of the message queue rather than inside that handler.
	 */
	private class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			// A null message is ignored outright, before the switch could read its what field.
			if(null != msg)
			{
				super.handleMessage(msg);
			}
			else
			{
				return;
			}
			
			switch (msg.what) {
			case MENU_OPEN_ANIM_3_1:
				startPopupWindowType3_1();//给出发点构想1添加动画
				break;
			case MENU_OPEN_ANIM_3_2:
				startPopupWindowType3_2();//给出发点构想2添加动画
				// The second-level list is made invisible before this message is posted, and only
				// becomes visible here, once its slide-in animation has been started.
				lv_special_type_3_2.setVisibility(View.VISIBLE);
				break;
			case MENU_OPEN_ANIM_4_1:
				startPopupWindowType4_1();//给目的地构想1添加动画
				break;
			case MENU_OPEN_ANIM_4_2:
				startPopupWindowType4_2();//给目的地构想2添加动画
				lv_special_type_4_2.setVisibility(View.VISIBLE);
				break;

			}
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscribe_type);
		findView();
		initPopupWindow();
		getType();//获取关于订阅类型的网络请求
		// At this point list_type is still empty, so this call adds no views and its changeType(0)
		// finds no buttons; the type buttons are built when getType's response calls initType
		// again.
		initType();
	}
	
	/** 
	 * 初始浮动窗口
	 */
	private void initPopupWindow()
	{
		//初始浮动窗口1
		View view_1 = LayoutInflater.from(this).inflate(R.layout.popupwindow_type_3, null);
		// Header row of the pop-up that stands for the current departure as a whole; it starts
		// hidden.
		lin_cfd = (LinearLayout)view_1.findViewById(R.id.lin_cfd);
		lin_cfd.setVisibility(View.GONE);
		lin_cfd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {//点击返回出发点大类
				// Tapping the header marks it as selected, clears every top-level check, restores
				// the departure text and trip_cfd from cfd_name and cfd_id, and empties the second
				// list before closing.
				lin_cfd.setBackgroundColor(resources.getColor(R.color.bg_checked));
				view_cfd_check.setVisibility(View.VISIBLE);
				
				for(int i=0;i<list_type_3_1.size();i++)
				{
					list_type_3_1.get(i).put("check", false);//取消所有按钮的勾选
				}
				tv_subscribe_startaddr.setText(cfd_name);
				trip_cfd = cfd_id;
				type31Adapter.notifyDataSetChanged();
				list_type_3_2.clear();
				type32Adapter.notifyDataSetChanged();//当第二列目被激活消失时，第二列不再需要数据
				popupWindow_3.dismiss();
			}
		});
		tv_cfd_name = (TextView)view_1.findViewById(R.id.tv_type);
		tv_cfd_num = (TextView)view_1.findViewById(R.id.tv_num);
		view_cfd_check = view_1.findViewById(R.id.view_check);
		lv_special_type_3_1=(ListView)view_1.findViewById(R.id.lv_type_1);
		lv_special_type_3_2=(ListView)view_1.findViewById(R.id.lv_type_2);
		// The adapters hold these same list objects, so every later change to the lists must be
		// followed by notifyDataSetChanged for the ListViews to show it.
		type31Adapter=new SpecialType2Adapter(SubscribeTypeActivity.this,list_type_3_1);
		type32Adapter=new SpecialType3Adapter(SubscribeTypeActivity.this,list_type_3_2);
		lv_special_type_3_1.setAdapter(type31Adapter);
		lv_special_type_3_2.setAdapter(type32Adapter);
		
	    popupWindow_3 = new PopupWindow(view_1,android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // The non-null background together with outside touchability lets a tap outside the pop-up
        // dismiss it, and focusability lets it take key input such as the back key.
        popupWindow_3.setBackgroundDrawable(new BitmapDrawable());
        popupWindow_3.setOutsideTouchable(true);
        popupWindow_3.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow_3.update();
        popupWindow_3.setTouchable(true);
        popupWindow_3.setFocusable(true);
		lv_special_type_3_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {//点击出发点大类时
				// Keeps exactly one top-level row checked: the tapped one is set true and all
				// others false.
				for(int i=0;i<list_type_3_1.size();i++)
				{
					if(i!=position)
					{
						list_type_3_1.get(i).put("check", false);
					}
					else
					{
						list_type_3_1.get(i).put("check", true);
					}
				}
				type31Adapter.notifyDataSetChanged();
				// Choosing a top-level row takes the selection away from the header row.
				lin_cfd.setBackgroundColor(resources.getColor(R.color.white));
				view_cfd_check.setVisibility(View.INVISIBLE);
				
				//将第二列表进行初始化
				list_type_3_2.clear();
				// The synthetic 全部 row copies the parent's title, id and total, so picking it
				// later selects the parent itself; it is always at index 0 of the second list.
				PathMap map_cfd_temp = new PathMap();
				map_cfd_temp.put("name", "全部");
				map_cfd_temp.put("title", list_type_3_1.get(position).getString("title"));
				map_cfd_temp.put("id", list_type_3_1.get(position).getString("id"));
				map_cfd_temp.put("total", list_type_3_1.get(position).getString("total"));
				map_cfd_temp.put("check", false);
				list_type_3_2.add(map_cfd_temp);
				// Children follow the synthetic row, so child k of the parent sits at index k+1.
				list_type_3_2.addAll(list_type_3_1.get(position).getList("subset", PathMap.class));
				
				type32Adapter.notifyDataSetChanged();//当进行数据更新时必须要调用这个
				// Hidden now and shown by MyHandler after its slide-in starts, so the new content
				// does not appear before the animation.
				lv_special_type_3_2.setVisibility(View.INVISIBLE);
				myHandler.sendEmptyMessage(MENU_OPEN_ANIM_3_2);//启动浮动窗口
			}
		});
		
		lv_special_type_3_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				//点击出发点二级列表
				lin_cfd.setBackgroundColor(resources.getColor(R.color.white));
				// Choosing any second-level row also clears the header row's selected look.
				view_cfd_check.setVisibility(View.INVISIBLE);
				for(int i=0;i<list_type_3_2.size();i++)
				{
					if(i!=position)
					{
						list_type_3_2.get(i).put("check", false);
					}
					else
					{
						list_type_3_2.get(i).put("check", true);
					}
				}
				String name;
				// Row 0 is the synthetic 全部 row, whose name is only the fixed label, so the
				// parent's title is shown instead; any other row shows its own name.
				if(position == 0)
				{
					name = list_type_3_2.get(position).getString("title");
				}
				else
				{
					name =  list_type_3_2.get(position).getString("name");
				}
				tv_subscribe_startaddr.setText(name);
				// For row 0 this is the parent's id, copied into the synthetic row when the second
				// list was built.
				trip_cfd = list_type_3_2.get(position).getString("id");
				type32Adapter.notifyDataSetChanged();
				popupWindow_3.dismiss();
			}
		});
		
		
		//初始浮动窗口2
		View view_2 = LayoutInflater.from(this).inflate(R.layout.popupwindow_type_3, null);
		// Same layout as the departure pop-up, wired the same way to the destination lists, text
		// and trip_mdd.
		lin_mdd =(LinearLayout)view_2.findViewById(R.id.lin_cfd);
		lin_mdd.setVisibility(View.GONE);
		lin_mdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {//点击返回目的地大类
				lin_mdd.setBackgroundColor(resources.getColor(R.color.bg_checked));
				view_mdd_check.setVisibility(View.VISIBLE);
				
				for(int i=0;i<list_type_4_1.size();i++)
				{
					list_type_4_1.get(i).put("check", false);//取消所有按钮的勾选
				}
				// Restores the destination text and trip_mdd from mdd_name and mdd_id, mirroring
				// the departure header row.
				tv_subscribe_endaddr.setText(mdd_name);
				trip_mdd = mdd_id;
				type41Adapter.notifyDataSetChanged();
				list_type_4_2.clear();
				type42Adapter.notifyDataSetChanged();//当第二列目被激活消失时，第二列不再需要数据
				popupWindow_4.dismiss();
			}
		});
		tv_mdd_name = (TextView)view_2.findViewById(R.id.tv_type);
		tv_mdd_num = (TextView)view_2.findViewById(R.id.tv_num);
		view_mdd_check = view_2.findViewById(R.id.view_check);
		lv_special_type_4_1=(ListView)view_2.findViewById(R.id.lv_type_1);
		lv_special_type_4_2=(ListView)view_2.findViewById(R.id.lv_type_2);
		type41Adapter=new SpecialType2Adapter(SubscribeTypeActivity.this,list_type_4_1);
		type42Adapter=new SpecialType3Adapter(SubscribeTypeActivity.this,list_type_4_2);
		lv_special_type_4_1.setAdapter(type41Adapter);
		lv_special_type_4_2.setAdapter(type42Adapter);
		
	    popupWindow_4 = new PopupWindow(view_2,android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow_4.setBackgroundDrawable(new BitmapDrawable());
        popupWindow_4.setOutsideTouchable(true);
        popupWindow_4.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow_4.update();
        popupWindow_4.setTouchable(true);
        popupWindow_4.setFocusable(true);
		lv_special_type_4_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {//点击目的地大类时
				// Single selection among the top-level destinations, as for departures.
				for(int i=0;i<list_type_4_1.size();i++)
				{
					if(i!=position)
					{
						list_type_4_1.get(i).put("check", false);
					}
					else
					{
						list_type_4_1.get(i).put("check", true);
					}
				}
				type41Adapter.notifyDataSetChanged();
				lin_mdd.setBackgroundColor(resources.getColor(R.color.white));
				view_mdd_check.setVisibility(View.INVISIBLE);
				
				//将第二列表进行初始化
				list_type_4_2.clear();
				// Rebuilds the second destination list as the synthetic 全部 row for the tapped
				// parent followed by the parent's subset.
				PathMap map_mdd_temp = new PathMap();
				map_mdd_temp.put("name", "全部");
				map_mdd_temp.put("title", list_type_4_1.get(position).getString("title"));
				map_mdd_temp.put("id", list_type_4_1.get(position).getString("id"));
				map_mdd_temp.put("total", list_type_4_1.get(position).getString("total"));
				map_mdd_temp.put("check", false);
				list_type_4_2.add(map_mdd_temp);
				list_type_4_2.addAll(list_type_4_1.get(position).getList("subset", PathMap.class));
				
				type42Adapter.notifyDataSetChanged();//当进行数据更新时必须要调用这个
				lv_special_type_4_2.setVisibility(View.INVISIBLE);
				// The second list is shown again by MyHandler once its slide-in animation has
				// started.
				myHandler.sendEmptyMessage(MENU_OPEN_ANIM_4_2);//启动浮动窗口
			}
		});
		
		lv_special_type_4_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {//点击目的地二级列表
				lin_mdd.setBackgroundColor(resources.getColor(R.color.white));
				view_mdd_check.setVisibility(View.INVISIBLE);
				for(int i=0;i<list_type_4_2.size();i++)
				{
					if(i!=position)
					{
						list_type_4_2.get(i).put("check", false);
					}
					else
					{
						list_type_4_2.get(i).put("check", true);
					}
				}
				String name;
				// Row 0 shows the parent's title, other rows their own name, matching the
				// departure list.
				if(position == 0)
				{
					name =list_type_4_2.get(position).getString("title");
				}
				else
				{
					name = list_type_4_2.get(position).getString("name");
				}
				tv_subscribe_endaddr.setText(name);
				// The chosen id, or the parent's id for row 0, is what keepMessage later sends as
				// "mdd".
				trip_mdd = list_type_4_2.get(position).getString("id");
				type42Adapter.notifyDataSetChanged();
				popupWindow_4.dismiss();
			}
		});
	}
	
	/** 
	 * 获取订阅的类型
	 */
	private void getType()
	{
		// Requests the subscription type list; on success the entries are appended to list_type
		// and the type buttons are built.
		PathMap map=new PathMap();
		map.put("model", "product");
		map.put("act", "dingyues");
		httpKit.get(this, "api/api.php", map, new HttpPathMapResp() {
			
			@Override
			public void success(PathMap result) {
				// A blank "data" value means no types, and nothing is built; the screen then has
				// no type to choose and submitting is refused.
				if(!result.get("data").toString().trim().equals(""))
				{
					list_type.addAll(result.getList("data", PathMap.class));
					// Second call of initType, this time with data; it also selects the first type
					// through changeType(0), which starts the field request for it.
					initType();
				}
			}
			
			@Override
			public void fail(HttpError result) {
				// Any request failure is shown as a centered toast with the error message; nothing
				// is retried.
				Toast toast=Toast.makeText(SubscribeTypeActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}
	
	/** 
	 * 获取订阅的类型信息
	 */
	private void getTypeFields(String url)
	{
		// The type id at request time is captured so the response can be matched against the type
		// selected when it arrives.
		final String for_type = type_id;
		httpKit1.get(this, url, null, new HttpPathMapResp() {

			@Override
			public void success(PathMap result) {
				// A late answer for a type that is no longer selected is dropped.
				if (!for_type.equals(type_id)) {
					return;
				}
				// Each data entry may carry any mix of view_cfd, view_mdd and view_time, and each
				// present, non-blank part adds its own rows to lin_subscribe_time in that order.
				List<PathMap> list = result.getList("data", PathMap.class);
				
				for(int i=0;i<list.size();i++)//遍历所有数据
				{
					
					//获取出发地
					if(list.get(i).get("view_cfd") != null && !list.get(i).get("view_cfd").toString().trim().equals(""))
					{
						// Departure block: its title labels the row and its "array" becomes the
						// top-level departure list.
						final PathMap map_cfd = list.get(i).getPathMap("view_cfd");
						
						//创建出发地
						final View view = View.inflate(SubscribeTypeActivity.this.getApplicationContext(), R.layout.item_subscribe_time, null);
						final TextView tv_subscribe_type = (TextView)view.findViewById(R.id.tv_subscribe_type);
						final TextView tv_subscribe_time = (TextView)view.findViewById(R.id.tv_subscribe_time);
						tv_subscribe_type.setText(map_cfd.getString("title"));
						// The shared field now points at the text of this new row, so later picks
						// in the departure pop-up write into this row.
						tv_subscribe_startaddr = tv_subscribe_time;
						tv_subscribe_startaddr.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The pop-up opens only when there are top-level entries and it is
								// not already showing.
								if(list_type_3_1.size() != 0)
								{
									if(!popupWindow_3.isShowing())//如果还未开启
									{
										tv_cfd_name.setText(cfd_name);
										tv_cfd_num.setText(cfd_num);
										// Drops the pop-up below view_top, then posts both
										// slide-ins so each list animates in after this click
										// handler returns.
										popupWindow_3.showAsDropDown(view_top);
										myHandler.sendEmptyMessage(MENU_OPEN_ANIM_3_1);//如果没有开启则让浮窗动画
										myHandler.sendEmptyMessage(MENU_OPEN_ANIM_3_2);//如果没有开启则让浮窗动画
									}
								}
							}
						});
						lin_subscribe_time.addView(view);
						
						List<PathMap> temp_list_1 = new ArrayList<>();
						temp_list_1.addAll(map_cfd.getList("array", PathMap.class));
						// Both departure lists are replaced, not appended to, so a later view_cfd
						// block in the same response overwrites the earlier one's entries.
						list_type_3_1.clear();
						list_type_3_2.clear();
						list_type_3_1.addAll(temp_list_1);
						
						if(list_type_3_1.size() != 0)
						{
							// The second list is filled in advance with the first parent's 全部 row
							// and children, but only when that parent's subset is non-blank.
							if(!list_type_3_1.get(0).get("subset").toString().trim().equals(""))
							{
								PathMap map_cfd_temp = new PathMap();
								map_cfd_temp.put("name", "全部");
								map_cfd_temp.put("title", list_type_3_1.get(0).getString("title"));
								map_cfd_temp.put("id", list_type_3_1.get(0).getString("id"));
								map_cfd_temp.put("total", list_type_3_1.get(0).getString("total"));
								map_cfd_temp.put("check", false);
								list_type_3_2.add(map_cfd_temp);
								list_type_3_2.addAll(list_type_3_1.get(0).getList("subset", PathMap.class));
							}
						}
						// Tells both ListViews about the replaced contents; without this they
						// would keep showing the old rows.
						type31Adapter.notifyDataSetChanged();
						type32Adapter.notifyDataSetChanged();//当进行数据更新时必须要调用这个
						
					}
					
					//获取目的地
					if(list.get(i).get("view_mdd") != null && !list.get(i).get("view_mdd").toString().trim().equals(""))
					{
						// Destination block, handled exactly like the departure block but feeding
						// list_type_4_1, list_type_4_2 and tv_subscribe_endaddr.
						final PathMap map_mdd = list.get(i).getPathMap("view_mdd");
						
						//创建目的地
						final View view = View.inflate(SubscribeTypeActivity.this.getApplicationContext(), R.layout.item_subscribe_time, null);
						final TextView tv_subscribe_type = (TextView)view.findViewById(R.id.tv_subscribe_type);
						final TextView tv_subscribe_time = (TextView)view.findViewById(R.id.tv_subscribe_time);
						tv_subscribe_type.setText(map_mdd.getString("title"));
						// Later destination picks write into this row's text through the shared
						// field.
						tv_subscribe_endaddr = tv_subscribe_time;
						tv_subscribe_endaddr.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Opens only when there are destinations and the pop-up is not
								// already up.
								if(list_type_4_1.size() != 0)
								{
									if(!popupWindow_4.isShowing())//如果还未开启
									{
										tv_mdd_name.setText(mdd_name);
										tv_mdd_num.setText(mdd_num);
										popupWindow_4.showAsDropDown(view_top);
										myHandler.sendEmptyMessage(MENU_OPEN_ANIM_4_1);//如果没有开启则让浮窗动画
										myHandler.sendEmptyMessage(MENU_OPEN_ANIM_4_2);//如果没有开启则让浮窗动画
									}
								}
							}
						});
						lin_subscribe_time.addView(view);
						
						List<PathMap> temp_list_2 = new ArrayList<>();
						temp_list_2.addAll(map_mdd.getList("array", PathMap.class));
						// Replaces the destination lists entirely, as for departures.
						list_type_4_1.clear();
						list_type_4_2.clear();
						list_type_4_1.addAll(temp_list_2);
						
						if(list_type_4_1.size() != 0)
						{
							// Prefills the second destination list from the first parent, only
							// when its subset is non-blank.
							if(!list_type_4_1.get(0).get("subset").toString().trim().equals(""))
							{
								PathMap map_mdd_temp = new PathMap();
								map_mdd_temp.put("name", "全部");
								map_mdd_temp.put("title", list_type_4_1.get(0).getString("title"));
								map_mdd_temp.put("id", list_type_4_1.get(0).getString("id"));
								map_mdd_temp.put("total", list_type_4_1.get(0).getString("total"));
								map_mdd_temp.put("check", false);
								list_type_4_2.add(map_mdd_temp);
								list_type_4_2.addAll(list_type_4_1.get(0).getList("subset", PathMap.class));
							}
						}
						type41Adapter.notifyDataSetChanged();
						type42Adapter.notifyDataSetChanged();//当进行数据更新时必须要调用这个
						
					}
					
					//获取时间信息
					if(list.get(i).get("view_time") != null && !list.get(i).get("view_time").toString().trim().equals(""))
					{
						// Time entries accumulate across data entries, and initTime adds rows only
						// for those not yet shown.
						list_time.addAll(list.get(i).getList("view_time", PathMap.class));
						initTime();
					}
				}
			}
			
			// Adds one date row per new list_time entry and a matching list_time_canshu entry. The
			// loop starts at list_time_canshu.size(), so with two entries already shown and one
			// more added, only index 2 gets a row, keeping both lists aligned by index.
			private void initTime()
			{
				//创建时间并获取时间(出发时间), only for the entries that have no row yet
				for(int i=list_time_canshu.size();i<list_time.size();i++)
				{
					// Captured index into both list_time and list_time_canshu, later passed to the
					// date pickers so the chosen date lands in the right entry.
					final int position = i;
					
					final View view = View.inflate(SubscribeTypeActivity.this.getApplicationContext(), R.layout.item_subscribe_time, null);
					final TextView tv_subscribe_type = (TextView)view.findViewById(R.id.tv_subscribe_type);
					final TextView tv_subscribe_time = (TextView)view.findViewById(R.id.tv_subscribe_time);
					tv_subscribe_type.setText(list_time.get(i).getString("title"));
					
					// The sqltype becomes the request parameter name in keepMessage, and
					// sqlcontent starts empty so the field is left out until a date is picked.
					PathMap map_time = new PathMap();
					map_time.put("sqltype", list_time.get(i).getString("sqltype"));
					// A sqltype containing "start" makes this row the start-date row, else one
					// containing "end" makes it the end-date row; the date checks compare these
					// two rows' texts.
					if(list_time.get(i).getString("sqltype").contains("start"))
					{
						tv_subscribe_start_time = tv_subscribe_time;
					}
					else if(list_time.get(i).getString("sqltype").contains("end"))
					{
						tv_subscribe_end_time = tv_subscribe_time;
					}
					map_time.put("sqlcontent", "");
					list_time_canshu.add(map_time);
					
					tv_subscribe_time.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The picker is chosen again from the sqltype, with the "start" test
							// first, so a row whose type matches neither opens no picker.
							if(list_time.get(position).getString("sqltype").contains("start"))
							{
								initStartTime(position);
							}
							else if(list_time.get(position).getString("sqltype").contains("end"))
							{
								initEndTime(position);
							}
						}
					});
					
					lin_subscribe_time.addView(view);
				}
			}
			
			@Override
			public void fail(HttpError result) {
				// A failed field request only shows a toast; the rows cleared by changeType stay
				// empty.
				Toast toast=Toast.makeText(SubscribeTypeActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}
	
	/** 
	 * 初始化订阅的类型
	 */
	private void initType()
	{
		// Each new row is inflated at a multiple of three and reused for the next two types. With
		// five types, types 0 to 2 fill the first row, types 3 and 4 the first two slots of a
		// second row, and that row's third slot is left untouched.
		View view = null;
		for(int i=0;i<list_type.size();i++)
		{
			final int position=i;
			// Cases 1 and 2 read from the view inflated in case 0 of the same row, so they depend
			// on the loop starting at 0.
			switch (i%3) {
			case 0:
				view = View.inflate(SubscribeTypeActivity.this.getApplicationContext(), R.layout.item_subscribe_type, null);
				lin_subscribe_type.addView(view);
				TextView tv_subscribe_type_1 = (TextView)view.findViewById(R.id.tv_subscribe_type_1);
				tv_subscribe_type_1.setText(list_type.get(i).getString("name"));
				tv_subscribe_type_1.setVisibility(View.VISIBLE);
				tv_subscribe_type_1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						changeType(position);
					}
				});
				list_subscribe_type.add(tv_subscribe_type_1);
				break;
			case 1:
				TextView tv_subscribe_type_2 = (TextView)view.findViewById(R.id.tv_subscribe_type_2);
				tv_subscribe_type_2.setText(list_type.get(i).getString("name"));
				tv_subscribe_type_2.setVisibility(View.VISIBLE);
				tv_subscribe_type_2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						changeType(position);
					}
				});
				list_subscribe_type.add(tv_subscribe_type_2);
				break;
			case 2:
				TextView tv_subscribe_type_3 = (TextView)view.findViewById(R.id.tv_subscribe_type_3);
				tv_subscribe_type_3.setText(list_type.get(i).getString("name"));
				tv_subscribe_type_3.setVisibility(View.VISIBLE);
				tv_subscribe_type_3.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						changeType(position);
					}
				});
				list_subscribe_type.add(tv_subscribe_type_3);
				break;

			}
		}
		// Selects the first type right away; with no buttons the loop in changeType does nothing.
		changeType(0);
	}
	
	/**
	 * 改变订阅的类型 
	 */
	private void changeType(int position)
	{
		// Walks every button: the one at position gets the checked background and triggers the
		// reset and reload, all others get the unchecked background.
		for(int i=0;i<list_subscribe_type.size();i++)
		{
			if(i==position)
			{
				tv_subscribe_name.setText(list_type.get(position).getString("name"));
				type_id = list_type.get(position).getString("id");
				list_subscribe_type.get(i).setBackgroundResource(R.drawable.shape_subscribe_checked);
				// All rows and values from the previous type are dropped, including the date row
				// links and both place ids, so nothing from another type is submitted; the
				// departure and destination lists themselves are only replaced when a new view_cfd
				// or view_mdd arrives.
				lin_subscribe_time.removeAllViews();//清空数据
				list_time_canshu.clear();//清空数据
				list_time.clear();//清空数据
				tv_subscribe_start_time = null;//清空数据
				tv_subscribe_end_time = null;//清空数据
				trip_cfd = "";//清空数据
				trip_mdd = "";//清空数据
				// Tapping the already selected type also clears its rows and fetches its fields
				// again.
				getTypeFields(list_type.get(position).getString("api"));
			}
			else
			{
				list_subscribe_type.get(i).setBackgroundResource(R.drawable.shape_subscribe_unchecked);
			}
		}
	}
	
	private void findView()
	{
		resources = getResources();
		// User settings; keepMessage reads the user id from here.
		preferences=Common.getSharedPreferences(SubscribeTypeActivity.this.getApplicationContext());
		tv_top_title=(TextView)findViewById(R.id.tv_top_title);
		tv_top_title.setVisibility(View.VISIBLE);
		tv_top_title.setText("新增订阅");
		img_top_back=(ImageView)findViewById(R.id.img_top_back);
		img_top_back.setVisibility(View.VISIBLE);
		img_top_back.setOnClickListener(this);
		
		tv_subscribe_name = (TextView)findViewById(R.id.tv_subscribe_name);
		view_top = findViewById(R.id.view_top);
		lin_subscribe_type =(LinearLayout)findViewById(R.id.lin_subscribe_type);
		lin_subscribe_time =(LinearLayout)findViewById(R.id.lin_subscribe_time);
		tv_ok = (TextView)findViewById(R.id.tv_ok);
		tv_ok.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_top_back:
			onBackPressed();
			break;
		case R.id.tv_ok://点击确定时提交数据
			// Submission happens only after checkMessage passes, which checks only that a type is
			// chosen.
			if(checkMessage())
			{
				keepMessage();//保持信息
			}
			break;
		default:
			break;
		}
	}
	
	//提交数据
	private void keepMessage()
	{
		// Builds the add request: type is always sent, cfd and mdd only when picked, and each date
		// only when set.
		PathMap map=new PathMap();
		map.put("model", "product");
		map.put("act", "add_dy");
		map.put("type", type_id);
		if(!trip_cfd.equals(""))
		{
			map.put("cfd", trip_cfd);
		}
		if(!trip_mdd.equals(""))
		{
			map.put("mdd", trip_mdd);
		}
		// Each picked date is sent under its own sqltype name as the parameter key; empty
		// sqlcontent entries are skipped.
		for(int i=0;i<list_time_canshu.size();i++)
		{
			if(!list_time_canshu.get(i).getString("sqlcontent").equals(""))
			{
				map.put(list_time_canshu.get(i).getString("sqltype"), list_time_canshu.get(i).getString("sqlcontent"));
			}
		}
		// Missing user id is sent as an empty string.
		map.put("mem_id", preferences.getString("_USER_ID", ""));
		httpKit.get(this, "api/api.php",map, new HttpPathMapResp() {
			
			@Override
			public void success(PathMap result) {
				Toast toast=Toast.makeText(SubscribeTypeActivity.this, result.getString("message"), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// Result code 1 tells the calling screen a subscription was added; the screen
				// closes only on success, a failure leaves it open with a toast.
				SubscribeTypeActivity.this.setResult(1);
				SubscribeTypeActivity.this.finish();
			}
			
			@Override
			public void fail(HttpError result) {

				Toast toast=Toast.makeText(SubscribeTypeActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
			}
		});
	}
	
	//检查数据
	private boolean checkMessage()
	{
		// Only the type is required; places and dates are optional.
		if(type_id.equals(""))
		{
			Toast toast=Toast.makeText(this,"请选择类型!", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return false;
		}
		return true;
	}
	
	/**
	 * 滑动出一级列表出发点
	 * */
	private TranslateAnimation myMenuOpen_3_1;
	private void startPopupWindowType3_1(){
		// Starts the list one pixel more than its own height above its resting place and slides it
		// down to 0 over 300 ms; a list 400 pixels high starts at -401. The height is read when
		// the message runs, so a list not yet laid out has height 0 and starts at -1.
		myMenuOpen_3_1 = new TranslateAnimation(0.0F,0.0F,-(lv_special_type_3_1.getHeight()+1),0.0F);
		myMenuOpen_3_1.setDuration(300);
		lv_special_type_3_1.startAnimation(myMenuOpen_3_1);
	}
	/**
	 * 滑动出二级列表出发点
	 * */
	private TranslateAnimation myMenuOpen_3_2;
	private void startPopupWindowType3_2(){
		// Same slide-in for the second departure list.
		myMenuOpen_3_2 = new TranslateAnimation(0.0F,0.0F,-(lv_special_type_3_2.getHeight()+1),0.0F);
		myMenuOpen_3_2.setDuration(300);
		lv_special_type_3_2.startAnimation(myMenuOpen_3_2);
	}
	/**
	 * 滑动出一级列表目的地
	 * */
	private TranslateAnimation myMenuOpen_4_1;
	private void startPopupWindowType4_1(){
		// Same slide-in for the first destination list.
		myMenuOpen_4_1 = new TranslateAnimation(0.0F,0.0F,-(lv_special_type_4_1.getHeight()+1),0.0F);
		myMenuOpen_4_1.setDuration(300);
		lv_special_type_4_1.startAnimation(myMenuOpen_4_1);
	}
	/**
	 * 滑动出二级列表目的地
	 * */
	private TranslateAnimation myMenuOpen_4_2;
	private void startPopupWindowType4_2(){
		// Same slide-in for the second destination list.
		myMenuOpen_4_2 = new TranslateAnimation(0.0F,0.0F,-(lv_special_type_4_2.getHeight()+1),0.0F);
		myMenuOpen_4_2.setDuration(300);
		lv_special_type_4_2.startAnimation(myMenuOpen_4_2);
	}
	
	
	/** 
	 * 初始日期
	 */
	private void initStartTime(final int position)
	{
		// Opens the picker on today's date; the chosen date is checked in the callback, and a
		// rejected pick reopens the picker for the same row.
		final Calendar calendar_start = Calendar.getInstance();
		DatePickerDialog dialog_start = new DatePickerDialog(SubscribeTypeActivity.this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
				
				// When an end date is already shown it is parsed from its yyyy-MM-dd text so the
				// new start can be compared with it.
				if(tv_subscribe_end_time != null && !tv_subscribe_end_time.getText().toString().equals(""))
				{
					Calendar calendar_now = Calendar.getInstance();
					Calendar calendar_checked = Calendar.getInstance();
					Calendar calendar_end = Calendar.getInstance();
					String[] end_date = tv_subscribe_end_time.getText().toString().split("-");
					// Calendar months count from 0, so the text month 03 is set as 2; the picker's
					// monthOfYear is already 0-based.
					calendar_end.set(Integer.parseInt(end_date[0]),Integer.parseInt(end_date[1])-1,Integer.parseInt(end_date[2]));
					// set changes only year, month and day, so the time of day from getInstance
					// stays; checked is created just after now, so picking today gives
					// now.after(checked) false and is accepted, while any earlier day is rejected.
					calendar_checked.set(year, monthOfYear, dayOfMonth);
					if(!calendar_now.after(calendar_checked))//checked date is today or later
					{
						// Writes yyyy-MM-dd with month and day padded to two digits: monthOfYear 2
						// and day 5 give "-03-05".
						tv_subscribe_start_time.setText(new StringBuilder().append(year).append("-").append(monthOfYear+1>=10?(monthOfYear+1):("0"+(monthOfYear+1))).append("-").append(dayOfMonth>=10?dayOfMonth:("0"+dayOfMonth)).toString());
						list_time_canshu.get(position).put("sqlcontent", tv_subscribe_start_time.getText().toString());
						// calendar_end was created after calendar_checked, so on the same day its
						// time is not earlier and a start equal to the end day keeps the end date;
						// only a later start clears it.
						if(calendar_checked.after(calendar_end))
						{
							tv_subscribe_end_time.setText("");//当开始时间大于结束时间时清除结束时间
							// Clears every end entry's stored value as well as the shown text, so
							// a cleared end date is not submitted.
							for(int i=0;i<list_time_canshu.size();i++)
							{
								if(list_time_canshu.get(i).getString("sqltype").contains("end"))
								{
									list_time_canshu.get(i).put("sqlcontent", "");
								}
							}
						}
					}
					else
					{
						Toast.makeText(SubscribeTypeActivity.this, "请选择今日或今日以后的日期!",Toast.LENGTH_SHORT).show();
						// Reopens the picker so the user must choose again.
						initStartTime(position);
					}
				}
				else
				{
					// With no end date shown, only the today-or-later rule applies.
					Calendar calendar_now = Calendar.getInstance();
					Calendar calendar_checked = Calendar.getInstance();
					calendar_checked.set(year, monthOfYear, dayOfMonth);
					if(!calendar_now.after(calendar_checked))//checked date is today or later
					{
						tv_subscribe_start_time.setText(new StringBuilder().append(year).append("-").append(monthOfYear+1>=10?(monthOfYear+1):("0"+(monthOfYear+1))).append("-").append(dayOfMonth>=10?dayOfMonth:("0"+dayOfMonth)).toString());
						list_time_canshu.get(position).put("sqlcontent", tv_subscribe_start_time.getText().toString());
					}
					else
					{
						Toast.makeText(SubscribeTypeActivity.this, "请选择今日或今日以后的日期!",Toast.LENGTH_SHORT).show();
						initStartTime(position);
					}
				}
			}
		}, calendar_start.get(Calendar.YEAR),calendar_start.get(Calendar.MONTH), calendar_start.get(Calendar.DAY_OF_MONTH));
		dialog_start.show();
	}
	
	/** 
	 * 初始日期
	 */
	private void initEndTime(final int position)
	{
		// Opens the end-date picker on today; the check in the callback depends on whether a start
		// date is shown.
		final Calendar calendar_end = Calendar.getInstance();
		
		DatePickerDialog dialog_end = new DatePickerDialog(SubscribeTypeActivity.this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
				// With a start date shown, the end must be on that day or later; otherwise it must
				// be today or later.
				if(tv_subscribe_start_time != null && !tv_subscribe_start_time.getText().toString().equals(""))
				{
					Calendar calendar_start = Calendar.getInstance();
					Calendar calendar_checked = Calendar.getInstance();
					calendar_checked.set(year, monthOfYear, dayOfMonth);
					
					String[] start_date = tv_subscribe_start_time.getText().toString().split("-");
					// Month text minus 1 gives Calendar's 0-based month, as in the start check.
					calendar_start.set(Integer.parseInt(start_date[0]),Integer.parseInt(start_date[1])-1,Integer.parseInt(start_date[2]));
					Log.v("开始时间", calendar_start.toString());
					Log.v("选中时间", calendar_checked.toString());
					
					// calendar_start was created before calendar_checked, so on the same day its
					// time is not later and an end equal to the start day is accepted.
					if(!calendar_start.after(calendar_checked))//checked date is the start date or later
					{
						tv_subscribe_end_time.setText(new StringBuilder().append(year).append("-").append(monthOfYear+1>=10?(monthOfYear+1):("0"+(monthOfYear+1))).append("-").append(dayOfMonth>=10?dayOfMonth:("0"+dayOfMonth)).toString());
						list_time_canshu.get(position).put("sqlcontent", tv_subscribe_end_time.getText().toString());
					}
					else
					{
						Toast.makeText(SubscribeTypeActivity.this, "请选择开始日期或开始日期以后的日期!",Toast.LENGTH_SHORT).show();
						// Reopens the end picker after an end before the start was chosen.
						initEndTime(position);
					}
				}
				else
				{
					Calendar calendar_now = Calendar.getInstance();
					Calendar calendar_checked = Calendar.getInstance();
					calendar_checked.set(year, monthOfYear, dayOfMonth);
					// Same today-or-later rule as for a start date without an end date.
					if(!calendar_now.after(calendar_checked))//checked date is today or later
					{
						tv_subscribe_end_time.setText(new StringBuilder().append(year).append("-").append(monthOfYear+1>=10?(monthOfYear+1):("0"+(monthOfYear+1))).append("-").append(dayOfMonth>=10?dayOfMonth:("0"+dayOfMonth)).toString());
						list_time_canshu.get(position).put("sqlcontent", tv_subscribe_end_time.getText().toString());
					}
					else
					{
						Toast.makeText(SubscribeTypeActivity.this, "请选择今日或今日以后的日期!",Toast.LENGTH_SHORT).show();
						// Reopens the picker after a past date was chosen.
						initEndTime(position);
					}
				}
			}
		}, calendar_end.get(Calendar.YEAR),calendar_end.get(Calendar.MONTH), calendar_end.get(Calendar.DAY_OF_MONTH));
		
		dialog_end.show();
	}
}
