/*
 * Edits an existing subscription: the screen starts from the subscription's current values in the
 * intent extras, fetches the list of subscription types and lays them out three to a row, then
 * selects the type whose id came in. Selecting a type clears the field area and requests that
 * type's field description from its own URL. The response can add a departure row, a destination
 * row and date rows. The departure and destination rows open two-level popup lists, and the date
 * rows open date pickers that check the order of the dates. The chosen place ids live in trip_cfd
 * and trip_mdd, and the date values live in list_time_canshu. The OK button sends them together
 * with the type and subscription id, and closes the screen with result 1 once the request
 * succeeds. initPopupWindow must run before any field row is built, because those rows open the
 * popups and fill their adapters.
 */
package com.ralterex.etravel.special;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
 * 编辑订阅类型
 * Activity
 */
public class SubscribeTypeUpdateActivity extends BaseActivity implements OnClickListener {

    private TextView tv_subscribe_name;
    private TextView tv_top_title;
    private TextView tv_ok;
    private ImageView img_top_back;
    private LinearLayout lin_subscribe_type;
    private LinearLayout lin_subscribe_time;

    private Bundle bundle;
    private SharedPreferences preferences;
    private Resources resources;

    /**
     * One TextView per type, added in the same order as list_type, so index i here is the cell for
     * list_type entry i; changeType relies on this to move the checked background.
     */
    private List<TextView> list_subscribe_type = new ArrayList<TextView>();
    /**
     * Used for the type list request in getType and for the save request in keepMessage.
     */
    private HttpKit httpKit = HttpKit.create(HttpKit.PLATFORM.OTHER);
    /**
     * Used only by getTypeFields to load the fields of the selected type.
     */
    private HttpKit httpKit1 = HttpKit.create(HttpKit.PLATFORM.OTHER);


    /**
     * Types returned by the server; initType and changeType read the "name", "id" and "api" keys
     * of each entry.
     */
    private List<PathMap> list_type = new ArrayList<PathMap>();
    //出发地的popupwindow相关
    private LinearLayout lin_cfd;
    /**
     * Header row of the departure popup; it shows cfd_name and cfd_num each time the popup opens.
     */
    private TextView tv_cfd_name;
    private TextView tv_cfd_num;
    private View view_cfd_check;
    private ListView lv_special_type_3_1;
    private ListView lv_special_type_3_2;
    /**
     * First-level departure entries. The click handlers keep a boolean "check" on each entry and
     * read its "title", "id", "total" and "subset" keys.
     */
    private List<PathMap> list_type_3_1 = new ArrayList<PathMap>();
    /**
     * Second-level departure entries for the checked first-level entry. When filled, index 0 is a
     * synthetic entry that stands for the whole parent entry.
     */
    private List<PathMap> list_type_3_2 = new ArrayList<PathMap>();
    private SpecialType2Adapter type31Adapter;
    private SpecialType3Adapter type32Adapter;
    /**
     * Shared by the departure row's click handler and the list handlers below, which dismiss it
     * after a choice.
     */
    private PopupWindow popupWindow_3;
    //目的地的popupwindow相关
    private LinearLayout lin_mdd;
    private TextView tv_mdd_name;
    private TextView tv_mdd_num;
    private View view_mdd_check;
    private ListView lv_special_type_4_1;
    private ListView lv_special_type_4_2;
    /**
     * Destination counterparts of list_type_3_1 and list_type_3_2, filled and read the same way.
     */
    private List<PathMap> list_type_4_1 = new ArrayList<PathMap>();
    private List<PathMap> list_type_4_2 = new ArrayList<PathMap>();
    private SpecialType2Adapter type41Adapter;
    private SpecialType3Adapter type42Adapter;
    private PopupWindow popupWindow_4;

    /**
     * Id of the selected type. It starts from the extras and is replaced in changeType.
     * getTypeFields compares it to spot late answers, and checkMessage requires it to be
     * non-empty.
     */
    private String type_id = "";
    /**
     * Place id sent as "cfd" by keepMessage, which leaves the parameter out while this is empty;
     * trip_mdd plays the same role for "mdd".
     */
    private String trip_cfd = "";
    private String cfd_num = "";
    private String trip_mdd = "";
    private String mdd_num = "";
    private String cfd_name = "";
    /**
     * Incoming place ids. The hidden header rows of the popups restore trip_cfd and trip_mdd to
     * these values.
     */
    private String cfd_id = "";
    private String mdd_name = "";
    private String mdd_id = "";

    /**
     * Anchor view below which both popups drop down.
     */
    private View view_top;

    //彈窗動畫相關
    private MyHandler myHandler = new MyHandler();
    /**
     * Message codes for MyHandler; each one starts the slide-in animation of one of the four popup
     * lists.
     */
    private final int MENU_OPEN_ANIM_3_1 = 3;
    private final int MENU_OPEN_ANIM_3_2 = 4;
    private final int MENU_OPEN_ANIM_4_1 = 5;
    private final int MENU_OPEN_ANIM_4_2 = 6;
    private TranslateAnimation myMenuOpen_3_1;
    private TranslateAnimation myMenuOpen_3_2;
    private TranslateAnimation myMenuOpen_4_1;
    private TranslateAnimation myMenuOpen_4_2;

    private List<PathMap> list_time = new ArrayList<PathMap>();//存放item_subscribe_time页面详细信息
    private List<PathMap> list_time_canshu = new ArrayList<PathMap>();//存放item_subscribe_time页面的传入参数
    /**
     * Value TextView of the date row whose sqltype contains "start"; tv_subscribe_end_time is the
     * same for "end". Both are reset to null in changeType and set again by initTime. If several
     * rows match, the last one built wins.
     */
    private TextView tv_subscribe_start_time;
    private TextView tv_subscribe_end_time;
    /**
     * Points at the value TextView of the most recently built departure row, so the popup handlers
     * can write the chosen name into it.
     */
    private TextView tv_subscribe_startaddr;
    /**
     * Id of the subscription being edited, sent back unchanged as "dy_id".
     */
    private String dy_id = "";
    private String type = "";
    /**
     * Incoming display texts for the departure and destination rows.
     */
    private String cfd = "";
    private String mdd = "";
    /**
     * Incoming dates, trimmed. They seed both the date rows' text and their initial sqlcontent
     * values.
     */
    private String lxdate_start = "";
    private String lxdate_end = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe_type);
        findView();
        // The popups and their adapters must exist before getTypeFields builds rows whose
        // click handlers open them.
        initPopupWindow();
        // The type list is requested here; its success handler appends the types and calls
        // initType itself.
        getType();
        // Draws rows only for what list_type already holds at this point.
        initType();
    }

    /**
     * Destination counterpart of tv_subscribe_startaddr, reassigned each time a destination row is
     * built.
     */
    private TextView tv_subscribe_endaddr;

    /**
     * Builds two popups from the same layout, index 3 for departure and index 4 for destination.
     * Each popup has a header row, a first-level list and a second-level list. Clicking a
     * first-level entry checks it and refills the second list under a synthetic entry for the
     * whole parent. Clicking a second-level entry writes its name into the row's text, sets
     * trip_cfd or trip_mdd to its id, and dismisses the popup.
     */
    private void initPopupWindow() {
        //出发地popupwindow用view
        View popup_view_cfd = LayoutInflater.from(this).inflate(R.layout.popupwindow_type_3, null);
        lin_cfd = (LinearLayout) popup_view_cfd.findViewById(R.id.lin_cfd);
        // The header row starts hidden. When clicked, it resets the choice to the incoming
        // cfd_name and cfd_id, unchecks every first-level entry and empties the second list.
        lin_cfd.setVisibility(View.GONE);
        lin_cfd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                lin_cfd.setBackgroundColor(resources.getColor(R.color.bg_checked));
                view_cfd_check.setVisibility(View.VISIBLE);
                for (int i = 0; i < list_type_3_1.size(); i++) {
                    list_type_3_1.get(i).put("check", false);
                }
                tv_subscribe_startaddr.setText(cfd_name);
                trip_cfd = cfd_id;

                type31Adapter.notifyDataSetChanged();
                list_type_3_2.clear();//第二个listview清空数据
                type32Adapter.notifyDataSetChanged();
                popupWindow_3.dismiss();

            }
        });
        tv_cfd_name = (TextView) popup_view_cfd.findViewById(R.id.tv_type);
        tv_cfd_num = (TextView) popup_view_cfd.findViewById(R.id.tv_num);
        view_cfd_check = popup_view_cfd.findViewById(R.id.view_check);
        lv_special_type_3_1 = (ListView) popup_view_cfd.findViewById(R.id.lv_type_1);
        lv_special_type_3_2 = (ListView) popup_view_cfd.findViewById(R.id.lv_type_2);
        type31Adapter = new SpecialType2Adapter(this, list_type_3_1);
        type32Adapter = new SpecialType3Adapter(this, list_type_3_2);
        lv_special_type_3_1.setAdapter(type31Adapter);
        lv_special_type_3_2.setAdapter(type32Adapter);

        // Full width and as tall as its content. The empty BitmapDrawable background, together
        // with setOutsideTouchable, is what lets a touch outside the popup close it. Being
        // focusable lets it take key events such as back.
        popupWindow_3 = new PopupWindow(popup_view_cfd, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        popupWindow_3.setBackgroundDrawable(new BitmapDrawable());
        popupWindow_3.setOutsideTouchable(true);
        popupWindow_3.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow_3.update();
        popupWindow_3.setTouchable(true);
        popupWindow_3.setFocusable(true);

        lv_special_type_3_1.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // Single choice: after this loop only the clicked entry has "check" true.
                for (int i = 0; i < list_type_3_1.size(); i++) {
                    if (i != position) {
                        list_type_3_1.get(i).put("check", false);
                    } else {
                        list_type_3_1.get(i).put("check", true);
                    }
                }

                type31Adapter.notifyDataSetChanged();
                // Choosing a first-level entry takes the checked look away from the header row.
                lin_cfd.setBackgroundColor(resources.getColor(R.color.white));
                view_cfd_check.setVisibility(View.INVISIBLE);
                list_type_3_2.clear();
                // Synthetic first entry for the second list. It carries the parent's title, id and
                // total, so choosing it selects the whole parent. A parent with id 12 and three
                // subset entries gives a second list of four entries, with index 0 carrying id 12.
                PathMap map_cfd_temp = new PathMap();
                map_cfd_temp.put("name", "全部");
                map_cfd_temp.put("title", list_type_3_1.get(position).getString("title"));
                map_cfd_temp.put("id", list_type_3_1.get(position).getString("id"));
                map_cfd_temp.put("total", list_type_3_1.get(position).getString("total"));
                map_cfd_temp.put("check", false);

                list_type_3_2.add(map_cfd_temp);
                list_type_3_2.addAll(list_type_3_1.get(position).getList("subset", PathMap.class));


                type32Adapter.notifyDataSetChanged();
                // Stays hidden until MyHandler handles MENU_OPEN_ANIM_3_2, which starts the
                // slide-in and shows the list again.
                lv_special_type_3_2.setVisibility(View.INVISIBLE);
                myHandler.sendEmptyMessage(MENU_OPEN_ANIM_3_2);
            }
        });

        lv_special_type_3_2.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {

                lin_cfd.setBackgroundColor(resources.getColor(R.color.white));
                view_cfd_check.setVisibility(View.INVISIBLE);
                for (int i = 0; i < list_type_3_2.size(); i++) {
                    if (i != position) {
                        list_type_3_2.get(i).put("check", false);
                    } else {
                        list_type_3_2.get(i).put("check", true);
                    }
                }
                String name;
                // Index 0 is the synthetic entry, whose "name" is only the fixed label, so the
                // parent's title is shown instead. Its id is the parent id, which therefore
                // becomes trip_cfd.
                if (position == 0) {
                    name = list_type_3_2.get(position).getString("title");
                } else {
                    name = list_type_3_2.get(position).getString("name");
                }
                tv_subscribe_startaddr.setText(name);
                trip_cfd = list_type_3_2.get(position).getString("id");

                type32Adapter.notifyDataSetChanged();
                popupWindow_3.dismiss();
            }
        });
        //目的地popupwindow用view
        View popup_view_mdd = LayoutInflater.from(this).inflate(R.layout.popupwindow_type_3, null);
        lin_mdd = (LinearLayout) popup_view_mdd.findViewById(R.id.lin_cfd);
        lin_mdd.setVisibility(View.GONE);
        lin_mdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Mirror of the departure header handler, restoring mdd_name and mdd_id.
                lin_mdd.setBackgroundColor(resources.getColor(R.color.bg_checked));
                view_mdd_check.setVisibility(View.VISIBLE);
                for (int i = 0; i < list_type_4_1.size(); i++) {
                    list_type_4_1.get(i).put("check", false);
                }
                tv_subscribe_endaddr.setText(mdd_name);
                trip_mdd = mdd_id;

                type41Adapter.notifyDataSetChanged();
                list_type_4_2.clear();//第二个listview清空数据
                type42Adapter.notifyDataSetChanged();
                popupWindow_4.dismiss();

            }
        });
        tv_mdd_name = (TextView) popup_view_mdd.findViewById(R.id.tv_type);
        tv_mdd_num = (TextView) popup_view_mdd.findViewById(R.id.tv_num);
        view_mdd_check = popup_view_mdd.findViewById(R.id.view_check);
        lv_special_type_4_1 = (ListView) popup_view_mdd.findViewById(R.id.lv_type_1);
        lv_special_type_4_2 = (ListView) popup_view_mdd.findViewById(R.id.lv_type_2);
        type41Adapter = new SpecialType2Adapter(this, list_type_4_1);
        type42Adapter = new SpecialType3Adapter(this, list_type_4_2);
        lv_special_type_4_1.setAdapter(type41Adapter);
        lv_special_type_4_2.setAdapter(type42Adapter);

        popupWindow_4 = new PopupWindow(popup_view_mdd, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        popupWindow_4.setBackgroundDrawable(new BitmapDrawable());
        popupWindow_4.setOutsideTouchable(true);
        popupWindow_4.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow_4.update();
        popupWindow_4.setTouchable(true);
        popupWindow_4.setFocusable(true);

        // Same behaviour as the departure first-level handler, using the destination lists and
        // MENU_OPEN_ANIM_4_2.
        lv_special_type_4_1.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                for (int i = 0; i < list_type_4_1.size(); i++) {
                    if (i != position) {
                        list_type_4_1.get(i).put("check", false);
                    } else {
                        list_type_4_1.get(i).put("check", true);
                    }
                }
                type41Adapter.notifyDataSetChanged();
                lin_mdd.setBackgroundColor(resources.getColor(R.color.white));
                view_mdd_check.setVisibility(View.INVISIBLE);
                list_type_4_2.clear();
                PathMap map_mdd_temp = new PathMap();
                map_mdd_temp.put("name", "全部");
                map_mdd_temp.put("title", list_type_4_1.get(position).getString("title"));
                map_mdd_temp.put("id", list_type_4_1.get(position).getString("id"));
                map_mdd_temp.put("total", list_type_4_1.get(position).getString("total"));
                map_mdd_temp.put("check", false);

                list_type_4_2.add(map_mdd_temp);
                list_type_4_2.addAll(list_type_4_1.get(position).getList("subset", PathMap.class));
                type42Adapter.notifyDataSetChanged();
                lv_special_type_4_2.setVisibility(View.INVISIBLE);
                myHandler.sendEmptyMessage(MENU_OPEN_ANIM_4_2);
            }
        });

        // Same behaviour as the departure second-level handler; the result goes to
        // tv_subscribe_endaddr and trip_mdd.
        lv_special_type_4_2.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                lin_mdd.setBackgroundColor(resources.getColor(R.color.white));
                view_mdd_check.setVisibility(View.INVISIBLE);
                for (int i = 0; i < list_type_4_2.size(); i++) {
                    if (i != position) {
                        list_type_4_2.get(i).put("check", false);
                    } else {
                        list_type_4_2.get(i).put("check", true);
                    }
                }
                String name;
                if (position == 0) {
                    name = list_type_4_2.get(position).getString("title");
                } else {
                    name = list_type_4_2.get(position).getString("name");
                }
                tv_subscribe_endaddr.setText(name);
                trip_mdd = list_type_4_2.get(position).getString("id");
                type42Adapter.notifyDataSetChanged();
                popupWindow_4.dismiss();
            }
        });
    }

    /**
     * Requests the list of subscription types with model "product" and act "dingyues". On failure,
     * the server's error message is shown in a centered toast and no type rows are added.
     */
    private void getType() {
        PathMap map = new PathMap();
        map.put("model", "product");
        map.put("act", "dingyues");
        httpKit.get(this, "api/api.php", map, new HttpPathMapResp() {
            @Override
            public void success(PathMap result) {
                // The "data" value is compared as trimmed text, so a blank payload leaves
                // list_type untouched and skips initType.
                if (!result.get("data").toString().trim().equals("")) {
                    list_type.addAll(result.getList("data", PathMap.class));
                    initType();
                }
            }

            @Override
            public void fail(HttpError result) {
                Toast toast = Toast.makeText(SubscribeTypeUpdateActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Loads the field description of the selected type from the URL in that type's "api" key. Each
     * entry in "data" may carry "view_cfd", "view_mdd" and "view_time". These are checked
     * independently in that order, so one entry can add several rows. Rows go into
     * lin_subscribe_time, which changeType has just emptied.
     */
    private void getTypeFields(String url) {
        // Captured at request time so the callback can tell whether the selection changed while
        // the request was running.
        final String for_type = type_id;
        httpKit1.get(this, url, null, new HttpPathMapResp() {
            @Override
            public void success(PathMap result) {
                // A late answer for a type that is no longer selected is dropped.
                if (!for_type.equals(type_id)) {
                    return;
                }
                List<PathMap> list = result.getList("data", PathMap.class);
                for (int i = 0; i < list.size(); i++) {
                    // A departure row is built only when "view_cfd" is present and not blank. Its
                    // title comes from the map's "title" and its value starts as the incoming cfd
                    // text.
                    if (list.get(i).get("view_cfd") != null && !list.get(i).get("view_cfd").toString().trim().equals("")) {

                        PathMap map_cfd = list.get(i).getPathMap("view_cfd");

                        final View view = View.inflate(getApplicationContext(), R.layout.item_subscribe_time, null);
                        final TextView tv_subscribe_type = (TextView) view.findViewById(R.id.tv_subscribe_type);
                        final TextView tv_subscribe_time = (TextView) view.findViewById(R.id.tv_subscribe_time);
                        tv_subscribe_type.setText(map_cfd.getString("title"));
                        // Repointing the field is what makes the popup handlers write into this
                        // new row rather than one from an earlier type.
                        tv_subscribe_startaddr = tv_subscribe_time;

                        tv_subscribe_startaddr.setText(cfd);
                        tv_subscribe_startaddr.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Does nothing while there are no first-level entries or the popup
                                // is already open. Otherwise it refreshes the header texts and
                                // animates both lists.
                                if (list_type_3_1.size() != 0) {
                                    if (!popupWindow_3.isShowing()) {
                                        tv_cfd_name.setText(cfd_name);
                                        tv_cfd_num.setText(cfd_num);

                                        popupWindow_3.showAsDropDown(view_top);
                                        myHandler.sendEmptyMessage(MENU_OPEN_ANIM_3_1);
                                        myHandler.sendEmptyMessage(MENU_OPEN_ANIM_3_2);
                                    }
                                }
                            }
                        });
                        lin_subscribe_time.addView(view);
                        List<PathMap> temp_list_1 = new ArrayList<PathMap>();
                        temp_list_1.addAll(map_cfd.getList("array", PathMap.class));
                        // Both departure lists are cleared so entries of a previously loaded type
                        // do not remain.
                        list_type_3_1.clear();
                        list_type_3_2.clear();
                        list_type_3_1.addAll(temp_list_1);
                        // The second list is pre-filled from the first entry's subset, under the
                        // same synthetic entry, even though no first-level entry is checked yet.
                        // It stays empty when that subset is blank.
                        if (list_type_3_1.size() != 0 && !list_type_3_1.get(0).get("subset").toString().trim().equals("")) {
                            PathMap map_cfd_temp = new PathMap();
                            map_cfd_temp.put("name", "全部");
                            map_cfd_temp.put("title", list_type_3_1.get(0).getString("title"));
                            map_cfd_temp.put("id", list_type_3_1.get(0).getString("id"));
                            map_cfd_temp.put("total", list_type_3_1.get(0).getString("total"));
                            map_cfd_temp.put("check", false);

                            list_type_3_2.add(map_cfd_temp);
                            list_type_3_2.addAll(list_type_3_1.get(0).getList("subset", PathMap.class));
                        }
                        type31Adapter.notifyDataSetChanged();
                        type32Adapter.notifyDataSetChanged();
                    }

                    // Destination counterpart of the departure block above, filling
                    // tv_subscribe_endaddr and the type-4 lists.
                    if (list.get(i).get("view_mdd") != null && !list.get(i).get("view_mdd").toString().trim().equals("")) {
                        PathMap map_mdd = list.get(i).getPathMap("view_mdd");

                        final View view = View.inflate(getApplicationContext(), R.layout.item_subscribe_time, null);
                        final TextView tv_subscribe_type = (TextView) view.findViewById(R.id.tv_subscribe_type);
                        final TextView tv_subscribe_time = (TextView) view.findViewById(R.id.tv_subscribe_time);
                        tv_subscribe_type.setText(map_mdd.getString("title"));
                        tv_subscribe_endaddr = tv_subscribe_time;

                        tv_subscribe_endaddr.setText(mdd);
                        tv_subscribe_endaddr.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (list_type_4_1.size() != 0) {
                                    if (!popupWindow_4.isShowing()) {
                                        tv_mdd_name.setText(mdd_name);
                                        tv_mdd_num.setText(mdd_num);

                                        popupWindow_4.showAsDropDown(view_top);
                                        myHandler.sendEmptyMessage(MENU_OPEN_ANIM_4_1);
                                        myHandler.sendEmptyMessage(MENU_OPEN_ANIM_4_2);
                                    }
                                }
                            }
                        });
                        lin_subscribe_time.addView(view);
                        List<PathMap> temp_list_1 = new ArrayList<PathMap>();
                        temp_list_1.addAll(map_mdd.getList("array", PathMap.class));
                        list_type_4_1.clear();
                        list_type_4_2.clear();
                        list_type_4_1.addAll(temp_list_1);
                        if (list_type_4_1.size() != 0 && !list_type_4_1.get(0).get("subset").toString().trim().equals("")) {
                            PathMap map_mdd_temp = new PathMap();
                            map_mdd_temp.put("name", "全部");
                            map_mdd_temp.put("title", list_type_4_1.get(0).getString("title"));
                            map_mdd_temp.put("id", list_type_4_1.get(0).getString("id"));
                            map_mdd_temp.put("total", list_type_4_1.get(0).getString("total"));
                            map_mdd_temp.put("check", false);

                            list_type_4_2.add(map_mdd_temp);
                            list_type_4_2.addAll(list_type_4_1.get(0).getList("subset", PathMap.class));
                        }
                        type41Adapter.notifyDataSetChanged();
                        type42Adapter.notifyDataSetChanged();
                    }
                    if (list.get(i).get("view_time") != null && !list.get(i).get("view_time").toString().trim().equals("")) {
                        // initTime builds rows only for the entries that have none yet.
                        list_time.addAll(list.get(i).getList("view_time", PathMap.class));
                        initTime();
                    }

                }

            }

            // Builds rows only from index list_time_canshu.size() onward, so rows already on
            // screen are not duplicated. For example, with two existing entries and three newly
            // added, i runs from 2 to 4. Each row appends one parameter map, which keeps
            // list_time_canshu index-aligned with list_time.
            private void initTime() {
                for (int i = list_time_canshu.size(); i < list_time.size(); i++) {
                    final View view = View.inflate(getApplicationContext(), R.layout.item_subscribe_time, null);
                    final TextView tv_subscribe_type = (TextView) view.findViewById(R.id.tv_subscribe_type);
                    final TextView tv_subscribe_time = (TextView) view.findViewById(R.id.tv_subscribe_time);
                    tv_subscribe_type.setText(list_time.get(i).getString("title"));

                    PathMap map_time = new PathMap();//存放参数
                    map_time.put("sqltype", list_time.get(i).getString("sqltype"));
                    // "start" is tested before "end", so a sqltype containing both is treated as a
                    // start date. Rows matching neither get an empty sqlcontent, and tapping them
                    // does nothing.
                    if (list_time.get(i).getString("sqltype").contains("start")) {
                        map_time.put("sqlcontent", lxdate_start);

                        tv_subscribe_start_time = tv_subscribe_time;
                        tv_subscribe_time.setText(lxdate_start);
                    } else if (list_time.get(i).getString("sqltype").contains("end")) {
                        map_time.put("sqlcontent", lxdate_end);

                        tv_subscribe_end_time = tv_subscribe_time;
                        tv_subscribe_time.setText(lxdate_end);
                    } else {
                        map_time.put("sqlcontent", "");
                    }

                    list_time_canshu.add(map_time);

                    // Copied into a final local so the picker writes back to the parameter map of
                    // this row.
                    final int position = i;
                    tv_subscribe_time.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (list_time.get(position).getString("sqltype").contains("start")) {
                                initStartTime(position);
                            } else if (list_time.get(position).getString("sqltype").contains("end")) {
                                initEndTime(position);
                            }
                        }
                    });
                    lin_subscribe_time.addView(view);
                }
            }

            @Override
            public void fail(HttpError result) {
                Toast toast = Toast.makeText(SubscribeTypeUpdateActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Lays out the types three to a row. Index i % 3 == 0 inflates a new row and fills its first
     * cell, while 1 and 2 fill the second and third cells of the row made by the last case 0. Five
     * types give rows [0,1,2] and [3,4]. Cells are made visible only when a type fills them.
     */
    private void initType() {
        View view = null;
        for (int i = 0; i < list_type.size(); i++) {
            final int position = i;
            // view carries over between iterations. Since i starts at 0, case 0 always runs before
            // any case 1 or 2 reads it.
            switch (i % 3) {
                case 0:
                    view = View.inflate(getApplicationContext(), R.layout.item_subscribe_type, null);
                    lin_subscribe_type.addView(view);
                    final TextView tv_subscribe_type_1 = (TextView) view.findViewById(R.id.tv_subscribe_type_1);
                    tv_subscribe_type_1.setText(list_type.get(i).getString("name"));
                    tv_subscribe_type_1.setVisibility(View.VISIBLE);
                    tv_subscribe_type_1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // position is the index in list_type, which equals the index of this
                            // cell in list_subscribe_type.
                            changeType(position);
                        }
                    });
                    list_subscribe_type.add(tv_subscribe_type_1);
                    break;
                case 1:
                    final TextView tv_subscribe_type_2 = (TextView) view.findViewById(R.id.tv_subscribe_type_2);
                    tv_subscribe_type_2.setText(list_type.get(i).getString("name"));
                    tv_subscribe_type_2.setVisibility(View.VISIBLE);
                    tv_subscribe_type_2.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changeType(position);
                        }
                    });
                    list_subscribe_type.add(tv_subscribe_type_2);
                    break;
                case 2:
                    final TextView tv_subscribe_type_3 = (TextView) view.findViewById(R.id.tv_subscribe_type_3);
                    tv_subscribe_type_3.setText(list_type.get(i).getString("name"));
                    tv_subscribe_type_3.setVisibility(View.VISIBLE);
                    tv_subscribe_type_3.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changeType(position);
                        }
                    });
                    list_subscribe_type.add(tv_subscribe_type_3);
                    break;
            }
        }

        // The type whose id matches type_id is selected, and this triggers getTypeFields to load
        // that type's fields.
        for (int j = 0; j < list_type.size(); j++) {
            if (list_type.get(j).getString("id").equals(type_id)) {
                changeType(j);
            }
        }
    }

    /**
     * Puts the checked background on the cell at position and the unchecked background on every
     * other cell. For the selected type it updates the name label and type_id, removes all field
     * rows, resets the date state and requests the new fields. trip_cfd and trip_mdd are kept as
     * they are.
     */
    private void changeType(int position) {
        for (int i = 0; i < list_subscribe_type.size(); i++) {
            if (i == position) {
                tv_subscribe_name.setText(list_type.get(position).getString("name"));
                type_id = list_type.get(position).getString("id");
                list_subscribe_type.get(i).setBackgroundResource(R.drawable.shape_subscribe_checked);
                lin_subscribe_time.removeAllViews();
                // Both lists are cleared together so that initTime starts from index 0 and the
                // alignment between them holds.
                list_time_canshu.clear();
                list_time.clear();
                // The date pickers test these for null to decide whether the other date bounds the
                // choice, so stale rows of the previous type must not count.
                tv_subscribe_start_time = null;
                tv_subscribe_end_time = null;
                getTypeFields(list_type.get(position).getString("api"));
            } else {
                list_subscribe_type.get(i).setBackgroundResource(R.drawable.shape_subscribe_unchecked);
            }
        }
    }


    /**
     * Reads the subscription's current values from the intent extras and binds the fixed views.
     * getExtras must not be null, and the two date extras must be present, because they are
     * trimmed directly. trip_cfd and trip_mdd start as the incoming ids, so saving without a new
     * choice sends the old places back.
     */
    private void findView() {
        resources = this.getResources();
        preferences = Common.getSharedPreferences(this.getApplicationContext());
        bundle = this.getIntent().getExtras();

        dy_id = bundle.getString("dy_id");
        type = bundle.getString("type");
        cfd = bundle.getString("cfd");
        mdd = bundle.getString("mdd");
        type_id = bundle.getString("type_id");
        cfd_id = bundle.getString("cfd_id");
        mdd_id = bundle.getString("mdd_id");
        trip_cfd = cfd_id;
        trip_mdd = mdd_id;
        lxdate_start = bundle.getString("lxdate_start").trim();
        lxdate_end = bundle.getString("lxdate_end").trim();

        tv_top_title = (TextView) findViewById(R.id.tv_top_title);
        tv_top_title.setVisibility(View.VISIBLE);
        tv_top_title.setText("编辑订阅");
        img_top_back = (ImageView) findViewById(R.id.img_top_back);
        img_top_back.setVisibility(View.VISIBLE);
        // The activity itself handles the back icon and the OK button in onClick.
        img_top_back.setOnClickListener(this);
        tv_subscribe_name = (TextView) findViewById(R.id.tv_subscribe_name);
        view_top = findViewById(R.id.view_top);
        lin_subscribe_type = (LinearLayout) findViewById(R.id.lin_subscribe_type);
        lin_subscribe_time = (LinearLayout) findViewById(R.id.lin_subscribe_time);
        tv_ok = (TextView) findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_top_back:
                onBackPressed();
                break;
            case R.id.tv_ok:
                // The save request is sent only when checkMessage passes.
                if (checkMessage()) {
                    keepMessage();
                }
                break;
        }

    }

    /**
     * Builds the edit request from the current state. It sends the type and subscription id, the
     * place ids only when non-empty, each date parameter under its own sqltype key, and the user
     * id from preferences, which falls back to "". On success, it shows the server's message, sets
     * result 1 and finishes. On failure, it shows the error and the screen stays open.
     */
    private void keepMessage() {
        PathMap map = new PathMap();
        map.put("model", "product");
        map.put("act", "edit_dy");
        map.put("type", type_id);
        map.put("dy_id", dy_id);
        if (!trip_cfd.equals("")) {
            map.put("cfd", trip_cfd);
        }
        if (!trip_mdd.equals("")) {
            map.put("mdd", trip_mdd);
        }

        for (int i = 0; i < list_time_canshu.size(); i++) {
            // Parameters whose sqlcontent is empty, such as an end date cleared by the start
            // picker, are left out of the request rather than sent empty.
            if (!list_time_canshu.get(i).getString("sqlcontent").equals("")) {
                map.put(list_time_canshu.get(i).getString("sqltype"), list_time_canshu.get(i).getString("sqlcontent"));
            }
        }

        map.put("mem_id", preferences.getString("_USER_ID", ""));
        httpKit.get(this, "api/api.php", map, new HttpPathMapResp() {
            @Override
            public void success(PathMap result) {
                Toast toast = Toast.makeText(SubscribeTypeUpdateActivity.this, result.getString("message"), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                setResult(1);
                finish();
            }

            @Override
            public void fail(HttpError result) {
                Toast toast = Toast.makeText(SubscribeTypeUpdateActivity.this, result.getMessage(), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }


    /**
     * The only check is that a type id is set; places and dates are optional here.
     */
    private boolean checkMessage() {
        boolean res = false;
        if (type_id.equals("")) {
            Toast toast = Toast.makeText(this, "请选择类型!", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            res = true;
        }
        return res;
    }

    /**
     * Runs on the thread the handler was created on and maps each animation code to its start
     * method. The second-level codes also make their list visible again, undoing the INVISIBLE set
     * by the first-level click handlers.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                super.handleMessage(msg);
                switch (msg.what) {

                    case MENU_OPEN_ANIM_3_1:
                        startPopupWindowType3_1();
                        break;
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

                    default:
                        break;
                }
            }
        }

    }


    private void startPopupWindowType3_1() {
        // Slides the list down from one pixel above its own height to its resting place in 300 ms.
        // A 400-pixel list starts at -401. Before layout getHeight is 0, so the start offset is
        // only -1.
        myMenuOpen_3_1 = new TranslateAnimation(0, 0, -(lv_special_type_3_1.getHeight() + 1), 0);
        myMenuOpen_3_1.setDuration(300);
        lv_special_type_3_1.startAnimation(myMenuOpen_3_1);
    }

    private void startPopupWindowType3_2() {
        myMenuOpen_3_2 = new TranslateAnimation(0, 0, -(lv_special_type_3_2.getHeight() + 1), 0);
        myMenuOpen_3_2.setDuration(300);
        lv_special_type_3_2.startAnimation(myMenuOpen_3_2);
    }

    private void startPopupWindowType4_1() {
        myMenuOpen_4_1 = new TranslateAnimation(0, 0, -(lv_special_type_4_1.getHeight() + 1), 0);
        myMenuOpen_4_1.setDuration(300);
        lv_special_type_4_1.startAnimation(myMenuOpen_4_1);
    }


    private void startPopupWindowType4_2() {
        myMenuOpen_4_2 = new TranslateAnimation(0, 0, -(lv_special_type_4_2.getHeight() + 1), 0);
        myMenuOpen_4_2.setDuration(300);
        lv_special_type_4_2.startAnimation(myMenuOpen_4_2);
    }

    /**
     * Opens a picker for the start date of the date row at index position.
     */
    private void initStartTime(final int position) {
        // The picker opens on today's date.
        Calendar calendar_start = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                // When an end date is already shown, it is parsed back from the text as
                // year-month-day split on "-". One is subtracted from the month because Calendar
                // months count from zero, which relies on the format written below.
                if (tv_subscribe_end_time != null && !tv_subscribe_end_time.getText().toString().equals("")) {
                    Calendar calendar_now = Calendar.getInstance();
                    Calendar calendar_checked = Calendar.getInstance();
                    Calendar calendar_end = Calendar.getInstance();
                    String[] end_date = tv_subscribe_end_time.getText().toString().split("-");
                    calendar_end.set(Integer.parseInt(end_date[0]), Integer.parseInt(end_date[1]) - 1, Integer.parseInt(end_date[2]));
                    calendar_checked.set(year, monthOfYear, dayOfMonth);
                    // Both calendars carry the current time of day, and calendar_checked is
                    // created slightly later. Choosing today therefore makes now.after(checked)
                    // false and is accepted, while any earlier day is rejected.
                    if (calendar_now.after(calendar_checked)) {
                        Toast.makeText(SubscribeTypeUpdateActivity.this, "请选择今日或今日以后的日期!", Toast.LENGTH_SHORT).show();
                        // A rejected choice opens the picker again for the same row.
                        initStartTime(position);
                    } else {
                        // Formats the date as year-month-day with zero padding. monthOfYear 8
                        // becomes 09, and day 15 stays 15.
                        tv_subscribe_start_time.setText(year + "-"
                                + (((monthOfYear + 1) >= 10) ? (monthOfYear + 1) : ("0" + (monthOfYear + 1)))
                                + "-" + ((dayOfMonth >= 10) ? dayOfMonth : ("0" + dayOfMonth)));
                        // Stores the text just formatted into the parameter map of this row, which
                        // keepMessage sends under the row's sqltype.
                        list_time_canshu.get(position).put("sqlcontent", tv_subscribe_start_time.getText().toString());

                        // A start date later than the chosen end date makes the old end date
                        // invalid, so the end field's text and every "end" value are cleared.
                        if (calendar_checked.after(calendar_end)) {
                            tv_subscribe_end_time.setText("");
                            for (int j = 0; j < list_time_canshu.size(); j++) {
                                if (list_time_canshu.get(j).getString("sqltype").contains("end")) {
                                    list_time_canshu.get(j).put("sqlcontent", "");
                                }
                            }
                        }
                    }
                } else {
                    // With no end date shown, the only rule is that the start date is today or
                    // later.
                    Calendar calendar_now = Calendar.getInstance();
                    Calendar calendar_checked = Calendar.getInstance();
                    calendar_checked.set(year, monthOfYear, dayOfMonth);
                    if (calendar_now.after(calendar_checked)) {
                        Toast.makeText(SubscribeTypeUpdateActivity.this, "请选择今日或今日以后的日期!", Toast.LENGTH_SHORT).show();
                        initStartTime(position);
                    } else {
                        tv_subscribe_start_time.setText(year + "-"
                                + (((monthOfYear + 1) >= 10) ? (monthOfYear + 1) : ("0" + (monthOfYear + 1)))
                                + "-" + ((dayOfMonth >= 10) ? dayOfMonth : ("0" + dayOfMonth)));
                        list_time_canshu.get(position).put("sqlcontent", tv_subscribe_start_time.getText().toString());
                    }
                }
            }
        }, calendar_start.get(Calendar.YEAR), calendar_start.get(Calendar.MONTH), calendar_start.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Opens a picker for the end date of the date row at index position.
     */
    private void initEndTime(final int position) {
        // The picker opens on today's date, not on the chosen start date.
        Calendar calendar_end = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                // With a start date shown, the end date may not be before it; today is not checked
                // in this branch. Choosing the same day as the start passes, because
                // calendar_checked is created after calendar_start with the same time of day.
                if (tv_subscribe_start_time != null && !tv_subscribe_start_time.getText().toString().equals("")) {

                    Calendar calendar_start = Calendar.getInstance();
                    Calendar calendar_checked = Calendar.getInstance();

                    calendar_checked.set(year, monthOfYear, dayOfMonth);
                    String[] start_date = tv_subscribe_start_time.getText().toString().split("-");
                    calendar_start.set(Integer.parseInt(start_date[0]), Integer.parseInt(start_date[1]) - 1, Integer.parseInt(start_date[2]));
                    if (calendar_start.after(calendar_checked)) {
                        Toast.makeText(SubscribeTypeUpdateActivity.this, "请选择开始日期或开始日期以后的日期!", Toast.LENGTH_SHORT).show();
                        // A rejected choice opens the picker again for the same row.
                        initEndTime(position);
                    } else {
                        tv_subscribe_end_time.setText(year + "-"
                                + (((monthOfYear + 1) >= 10) ? (monthOfYear + 1) : ("0" + (monthOfYear + 1)))
                                + "-" + ((dayOfMonth >= 10) ? dayOfMonth : ("0" + dayOfMonth)));
                        list_time_canshu.get(position).put("sqlcontent", tv_subscribe_end_time.getText().toString());
                    }
                } else {
                    // Without a start date, the end date only has to be today or later, checked
                    // the same way as in initStartTime.
                    Calendar calendar_now = Calendar.getInstance();
                    Calendar calendar_checked = Calendar.getInstance();
                    calendar_checked.set(year, monthOfYear, dayOfMonth);
                    if (calendar_now.after(calendar_checked)) {
                        Toast.makeText(SubscribeTypeUpdateActivity.this, "请选择今日或今日以后的日期!", Toast.LENGTH_SHORT).show();
                        initEndTime(position);
                    } else {
                        tv_subscribe_end_time.setText(year + "-"
                                + (((monthOfYear + 1) >= 10) ? (monthOfYear + 1) : ("0" + (monthOfYear + 1)))
                                + "-" + ((dayOfMonth >= 10) ? dayOfMonth : ("0" + dayOfMonth)));
                        list_time_canshu.get(position).put("sqlcontent", tv_subscribe_end_time.getText().toString());
                    }
                }
            }
        }, calendar_end.get(Calendar.YEAR), calendar_end.get(Calendar.MONTH), calendar_end.get(Calendar.DAY_OF_MONTH)).show();
    }

}
