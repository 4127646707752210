/*
 * Shows one travel offer, chosen by the id_web_trip intent extra, and lets the user like it,
 * collect it, share it, open its comments and open its booking page. onCreate binds views and
 * loads resources in findView, then getDetail fetches the offer from api/api.php and fills the
 * whole screen from that one response: header, status badges, info rows, HTML body, expandable
 * items, suggestion and link lists, banner and image carousel. Collect, like and login-return
 * actions send more requests to the same endpoint and update shared flags such as is_collect,
 * isworth and isunworth, which onClick reads to choose the next action. The carousel pads its
 * image list with one extra page at each end so onPageSelected can jump back without animation,
 * while TaggleHandler advances it every five seconds until a touch or onDestroy stops it.
 */
package com.ralterex.etravel.special;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.app1580.activity.BaseActivity;
import com.app1580.kits.http.HttpError;
import com.app1580.kits.http.HttpKit;
import com.app1580.kits.http.HttpPathMapResp;
import com.app1580.util.PathMap;
import com.ralterex.etravel.ETravelActivity;
import com.ralterex.etravel.R;
import com.ralterex.etravel.user.LoginActivity;
import com.ralterex.etravel.util.Common;
import com.ralterex.etravel.util.FreeScrollView;
import com.ralterex.etravel.util.ImageUtil;
import com.ralterex.etravel.util.ResizableImageView;
import com.ralterex.etravel.util.TestWebView;
import com.ralterex.etravel.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.nutz.lang.Files;
import org.nutz.lang.Lang;

/**
 * Acts as its own click, touch, page-change and Handler.Callback listener: onClick dispatches on
 * view id, and handleMessage receives the share results that handler_share relays.
 */
public class DetailActivity extends BaseActivity implements OnClickListener,
		OnTouchListener, OnPageChangeListener,Callback {
	private FreeScrollView scroll;// 第一层
	private TextView tv_top_title, tv_top_pinglun, tv_detail_price, tv_detail_title,
			tv_detail_looknum, tv_detail_zhi, tv_detail_buzhi,
			tv_detail_startaddr, tv_detail_endaddr, tv_detail_looktime,
			tv_detail_starttime, tv_detail_endtime;
	private RelativeLayout relin_look;
	private ResizableImageView img_adver;
	private LinearLayout lin_detail_content;// 小项目父布局
	private LinearLayout lin_detail_possible;
	private LinearLayout lin_detail_possible_content;
	private LinearLayout lin_detail_like;
	private LinearLayout lin_detail_like_content;
	private ImageView img_top_back;
	private ImageView img_top_collect;
	private ImageView img_top_share;
	private TestWebView web_detail_content;
	private ForegroundColorSpan redSpan = null;
	/**
	 * Set from the intent in findView and sent as id with every request; getStringExtra gives null
	 * when the extra is missing.
	 */
	private String id_web_trip = ""; // 专享的id
	/**
	 * Mirrors the server's isshoucang flag, where 0 means not collected and any other value means
	 * collected; onClick reads it to decide whether a star tap removes or adds the collection.
	 */
	private boolean is_collect;
	/**
	 * Three separate clients: httpKit for the detail and collect-status reads, httpKit_like for
	 * like counts, and httpKit_collect for adding and removing the collection.
	 */
	private HttpKit httpKit = null;
	private HttpKit httpKit_like = null;
	private HttpKit httpKit_collect = null;
	private Resources resources;
	private Drawable icon_detail_like_unchecked, icon_detail_like_checked,
			icon_detail_dislike_checked, icon_detail_dislike_unchecked;
	private Drawable img_jiantou_left, img_jiantou_down, img_jiantou_up;// 上下左箭头
	private TelephonyManager manager;
	private SharedPreferences preferences;
	private List<PathMap> list_Advertisement;// 专享滚动图片
	/**
	 * Compared against "0" in onClick: any other value opens the web comment page with this id,
	 * while "0" opens the native comment list for id_web_trip.
	 */
	private String trip_ww_bbsid = ""; // 判断评论
	/**
	 * Filled only when the response marks booking as clickable; while it is blank, a booking tap
	 * shows a no-resource toast instead.
	 */
	private String trip_ww_url = ""; // 跳转预定
	private ViewGroup viewGroup;// 轮播下的小圆点
	private ViewPager adv_pager;// 轮播页面
	/**
	 * Read once from the intent and used only as the text of the comment-count button; the
	 * response never refreshes it.
	 */
	private String trip_review; // 专享详情或评论总数

	private TaggleHandler taggletHandler;
	/**
	 * Cleared while a finger is down or moving on the carousel and by onDestroy; while it is
	 * false, a TaggleHandler tick does nothing and schedules no further tick.
	 */
	private boolean isContinue = true;// 是否轮播

	/**
	 * Index into advPics, so 1 is the first real image, because index 0 holds the padding copy of
	 * the last image.
	 */
	private int currentItem = 1; // 广告位个指针
	/**
	 * Holds list_Advertisement.size() + 2 ImageViews once initViewPager runs; the extra first and
	 * last entries show the last and first images.
	 */
	private List<View> advPics = new ArrayList<View>();// 广告位集合
	/**
	 * One dot per advPics entry; the two padding dots are hidden, and the dot whose index equals
	 * currentItem is highlighted.
	 */
	private List<ImageView> dotList = new ArrayList<ImageView>(); // 小点图片集合

	/**
	 * Share link from the response, placed in the share texts and set as the share URL on every
	 * platform except QQ and SMS.
	 */
	private String trip_fxurl = "";

	private TableRow table_cfd;
	private TableRow table_mdd;
	private TableRow table_yuding;
	private TableRow table_chufa;
	private LinearLayout lin_type;

	/**
	 * URL of the first carousel image, used as the share image URL and as the input to the cache
	 * file name in setShareImageUrl; it stays empty when the response has no images.
	 */
	private String shareImagePath = "";

	/**
	 * Server flags for this device, where 1 means a vote was already cast; a like request is sent
	 * only while both are 0.
	 */
	private int isunworth = 0;
	private int isworth = 0;

	/**
	 * Built once in findView for the already-liked notice and reused, so that dispatchTouchEvent
	 * can cancel it on any touch.
	 */
	private Toast toast;

	/**
	 * Main-thread handler, used only to delay loading the HTML body.
	 */
	private Handler handler = new Handler();
	/**
	 * Created in findView with this activity as its callback, so share results posted from the
	 * ShareSDK listener reach handleMessage on the thread that created it.
	 */
	private Handler handler_share;

	/**
	 * findView must run before getDetail, because it sets id_web_trip, preferences, manager and
	 * httpKit, which the request reads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		findView();
		getDetail();
	}

	/**
	 * Refreshes only the collect icon after a login: it sends the detail request with the new
	 * token but without mem_id or version, and reads isshoucang from the first element of data.
	 */
	private void initCollectStatus() {
		PathMap map = new PathMap();
		map.put("model", "product");
		map.put("act", "detail");
		map.put("id", id_web_trip);
		map.put("token", preferences.getString("_USER_TOKEN", ""));
		httpKit.get("api/api.php", map, new HttpPathMapResp() {
			public void success(PathMap result) {
				PathMap pathMap = result.getList("data", PathMap.class).get(0);
				if (pathMap.getInt("isshoucang") == 0) {
					img_top_collect.setImageResource(R.drawable.dingjiudian_03);
					is_collect = false;
				} else {
					img_top_collect.setImageResource(R.drawable.collect_done);
					is_collect = true;
				}
			}

			// On failure the server message is shown as a short centred toast, and the collect
			// flag and icon keep their previous state.
			@Override
			public void fail(HttpError result) {
				Toast toast = Toast
						.makeText(DetailActivity.this, result.getMessage(),
								Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * Sends the token and user id from preferences and the device id as version, and in success
	 * fills the whole screen from the first element of data. Badges and rows are appended to their
	 * containers, and the only call is in onCreate.
	 */
	private void getDetail() {
		PathMap map = new PathMap();
		map.put("model", "product");
		map.put("act", "detail");
		map.put("id", id_web_trip);
		map.put("token", preferences.getString("_USER_TOKEN", ""));
		map.put("mem_id", preferences.getString("_USER_ID", ""));
		map.put("version", manager.getDeviceId());
		httpKit.get(this, "api/api.php", map, new HttpPathMapResp() {
			public void success(PathMap result) {
				final PathMap pathMap = result.getList("data", PathMap.class).get(0);

				// The HTML body loads into the web view 500 ms after the response, through
				// handler, while every field below is filled at once. The base URL is null, so
				// relative links in trip_body have no base to resolve against.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						web_detail_content.loadDataWithBaseURL(null, pathMap
								.getString("trip_body"), "text/html",
								"utf-8", null);
					}
				}, 500);

				// Both values are trimmed here, so later checks in onClick and showShare compare
				// against trimmed text.
				trip_ww_bbsid = pathMap.getString("trip_ww_bbsid").trim();
				trip_fxurl = pathMap.getString("trip_fxurl").trim();

				// isworth 1 gives the red checked like icon; any other value gives the grey
				// unchecked one. setLikeTotal repeats the same rule after each vote.
				isworth = pathMap.getInt("isworth");// 判断是否顶过
				isunworth = pathMap.getInt("isunworth");
				if (isworth == 1) {
					tv_detail_zhi.setCompoundDrawables(icon_detail_like_checked,
							null, null, null);
					tv_detail_zhi.setTextColor(Color.parseColor("#D1300D"));
				} else {
					tv_detail_zhi.setCompoundDrawables(
							icon_detail_like_unchecked, null, null, null);
					tv_detail_zhi.setTextColor(Color.parseColor("#CAC9C9"));
				}

				if (pathMap.getInt("isshoucang") == 0) {
					img_top_collect.setImageResource(R.drawable.dingjiudian_03);
					is_collect = false;
				} else {
					img_top_collect.setImageResource(R.drawable.collect_done);
					is_collect = true;
				}
				// The carousel is built only when imgs has non-blank text; the first image URL is
				// also kept as shareImagePath for sharing.
				if (!pathMap.get("imgs").toString().trim().equals("")) {
					list_Advertisement.addAll(pathMap
							.getList("imgs", PathMap.class));
					if (list_Advertisement.size() != 0)
						shareImagePath = list_Advertisement.get(0).getString("imgs");
					initViewPager();
				}

				// trip_or_yd picks a single status badge: 0 is shown on blue, 2 and -1 on green.
				// Any other value shows the entries of trip_tag as badges instead.
				if (pathMap.getInt("trip_or_yd") == 0) {
					View view = View.inflate(DetailActivity.this,
							R.layout.item_detail_type, null);
					TextView tv_detail_type = (TextView) view
							.findViewById(R.id.tv_detail_type);
					tv_detail_type.setText("已结束");
					tv_detail_type.setBackgroundColor(Color
							.parseColor("#169BD5"));
					lin_type.addView(view);
				} else if (pathMap.getInt("trip_or_yd") == 2) {
					View view = View.inflate(DetailActivity.this,
							R.layout.item_detail_type, null);
					TextView tv_detail_type = (TextView) view
							.findViewById(R.id.tv_detail_type);
					tv_detail_type.setText("即将开始");
					tv_detail_type.setBackgroundColor(Color
							.parseColor("#77C717"));
					lin_type.addView(view);
				} else if (pathMap.getInt("trip_or_yd") == -1) {
					View view = View.inflate(DetailActivity.this,
							R.layout.item_detail_type, null);
					TextView tv_detail_type = (TextView) view
							.findViewById(R.id.tv_detail_type);
					tv_detail_type.setText("即将结束");
					tv_detail_type.setBackgroundColor(Color
							.parseColor("#77C717"));
					lin_type.addView(view);
				} else {
					// Tags may be split by full-width or ASCII commas: "A，B,C" becomes A, B and C,
					// and each one is inflated as its own green badge.
					if (!pathMap.getString("trip_tag").trim().equals("")) {
						String[] tags = pathMap.getString("trip_tag")
								.replace("，", ",").split(",");
						for (int i = 0; i < tags.length; i++) {
							View view = View.inflate(DetailActivity.this,
									R.layout.item_detail_type, null);
							TextView tv_detail_type = (TextView) view
									.findViewById(R.id.tv_detail_type);
							tv_detail_type.setText(tags[i]);
							tv_detail_type.setBackgroundColor(Color
									.parseColor("#77C717"));
							lin_type.addView(view);
						}
					}
				}

				// The price text is the number followed by its unit, so 99 and 元 give 99元. A blank
				// number hides the view, and showShare then leaves the price out, because it reads
				// this view's text.
				if (!pathMap.getString("trip_price_sz").trim().equals("")) {
					tv_detail_price.setVisibility(View.VISIBLE);
					tv_detail_price.setText(pathMap.getString("trip_price_sz")
							+ pathMap.getString("trip_price_dw"));
				} else
					tv_detail_price.setVisibility(View.GONE);
				tv_detail_title.setText(pathMap.getString("trip_title"));
				// The read count is wrapped in a fixed sentence, so 12 gives 有12人看过.
				tv_detail_looknum.setText("有"
						+ pathMap.getString("trip_num_read") + "人看过");
				tv_detail_zhi
						.setText(pathMap.getString("trip_num_worth"));
				// Each info row (start, destination, booking time, departure) is hidden when its
				// field is blank after trimming and shown again otherwise.
				if (!pathMap.getString("trip_area_cfd").trim().equals("")) {
					table_cfd.setVisibility(View.VISIBLE);
					tv_detail_startaddr.setText(pathMap
							.getString("trip_area_cfd"));
				} else
					table_cfd.setVisibility(View.GONE);
				if (!pathMap.getString("trip_area_mdd").trim().equals("")) {
					table_mdd.setVisibility(View.VISIBLE);
					tv_detail_endaddr
							.setText(pathMap.getString("trip_area_mdd"));
				} else
					table_mdd.setVisibility(View.GONE);
				if (!pathMap.getString("trip_yd").trim().equals("")) {
					table_yuding.setVisibility(View.VISIBLE);
					tv_detail_looktime.setText(pathMap.getString("trip_yd"));
				} else
					table_yuding.setVisibility(View.GONE);
				if (!pathMap.getString("trip_lx").trim().equals("")) {
					table_chufa.setVisibility(View.VISIBLE);
					tv_detail_starttime.setText(pathMap.getString("trip_lx"));
				} else
					table_chufa.setVisibility(View.GONE);
				// 玩转项目
				if (!pathMap.get("item_xms").toString().trim().equals("")) {
					// Each item_xms entry gets a row whose tap toggles its description. The right
					// arrow flips to up when the description is open and to down when it is
					// closed; the left icon stays the same.
					for (int i = 0; i < pathMap.getList("item_xms",
							PathMap.class).size(); i++) {
						View view = View.inflate(DetailActivity.this,
								R.layout.item_detail_xms, null);
						final TextView tv_detail_content = (TextView) view
								.findViewById(R.id.tv_detail_content);
						final TextView tv_detail_content_desc = (TextView) view
								.findViewById(R.id.tv_detail_content_desc);
						tv_detail_content.setText(pathMap.getList("item_xms",
								PathMap.class).get(i).getString("title"));
						tv_detail_content_desc.setText(pathMap.getList(
								"item_xms", PathMap.class).get(i).getString(
								"desp"));
						view.setOnClickListener(new OnClickListener() {
							@SuppressWarnings("deprecation")
							@Override
							public void onClick(View v) {
								if (tv_detail_content_desc.getVisibility() == View.GONE) {
									tv_detail_content_desc
											.setVisibility(View.VISIBLE);
									tv_detail_content.setCompoundDrawables(
											img_jiantou_left, null,
											img_jiantou_up, null);
								} else {
									tv_detail_content_desc
											.setVisibility(View.GONE);
									tv_detail_content.setCompoundDrawables(
											img_jiantou_left, null,
											img_jiantou_down, null);
								}
							}
						});
						lin_detail_content.addView(view);
					}
				}
				// 你可能感兴趣
				if (!pathMap.get("possible").toString().trim().equals("")) {
					// Suggested offers: each row shows its status or tags, image, title, time,
					// price, and comment and read counts, and a tap opens another DetailActivity
					// for that row's id_web_trip.
					lin_detail_possible.setVisibility(View.VISIBLE);
					final List<PathMap> list_possible = new ArrayList<PathMap>();
					list_possible.addAll(pathMap.getList("possible",
							PathMap.class));
					for (int i = 0; i < list_possible.size(); i++) {
						View view = View.inflate(DetailActivity.this,
								R.layout.item_detail_possible, null);
						ImageView img_logo = (ImageView) view
								.findViewById(R.id.img_logo);
						TextView tv_logo_type_1 = (TextView) view
								.findViewById(R.id.tv_logo_type_1);
						TextView tv_logo_type_2 = (TextView) view
								.findViewById(R.id.tv_logo_type_2);
						TextView tv_special_title = (TextView) view
								.findViewById(R.id.tv_special_title);
						TextView tv_special_time = (TextView) view
								.findViewById(R.id.tv_special_time);
						TextView tv_special_price = (TextView) view
								.findViewById(R.id.tv_special_price);
						TextView tv_special_dw = (TextView) view
								.findViewById(R.id.tv_special_dw);
						TextView tv_special_icon_1 = (TextView) view
								.findViewById(R.id.tv_special_icon_1);
						TextView tv_special_icon_2 = (TextView) view
								.findViewById(R.id.tv_special_icon_2);
						// Status 2 or -1 fills the first badge. Otherwise up to two tags from
						// trip_tag, split on the full-width comma only, fill the two badges, and
						// any further tags are ignored.
						if (list_possible.get(i).getInt("trip_or_yd") == 2) {
							tv_logo_type_1.setText("即将开始");
							tv_logo_type_1.setBackgroundColor(Color
									.parseColor("#77C717"));
							tv_logo_type_1.setVisibility(View.VISIBLE);
						} else if (list_possible.get(i).getInt("trip_or_yd") == -1) {
							tv_logo_type_1.setText("即将结束");
							tv_logo_type_1.setBackgroundColor(Color
									.parseColor("#77C717"));
							tv_logo_type_1.setVisibility(View.VISIBLE);
						} else {
							if (!list_possible.get(i).getString("trip_tag")
									.trim().equals("")) {
								String[] str = list_possible.get(i)
										.getString("trip_tag").split("，");
								for (int j = 0; j < str.length; j++) {
									switch (j) {
									case 0:
										tv_logo_type_1.setText(str[0]);
										tv_logo_type_1.setVisibility(View.VISIBLE);
										break;
									case 1:
										tv_logo_type_2.setText(str[1]);
										tv_logo_type_2.setVisibility(View.VISIBLE);
										break;
									}
								}
							}
						}
						// The index is copied into a final local so the click listener can use it
						// after the loop moves on.
						final int position = i;
						// The URL is stored as the view's tag before ImageUtil.IMAGE_SD_CACHE.get
						// is called with that view. URLs that contain nophoto, or are empty, show
						// the bundled icon_7_5 instead.
						img_logo.setTag(list_possible.get(i).getString(
								"trip_img"));
						if (!list_possible.get(i).getString("trip_img")
								.contains("nophoto")
								&& !list_possible.get(i)
										.getString("trip_img").equals(""))
							ImageUtil.IMAGE_SD_CACHE.get(list_possible.get(i)
									.getString("trip_img"), img_logo);
						else
							img_logo.setImageResource(R.drawable.icon_7_5);
						
						// The title tag is put in brackets and coloured with redSpan. Tag 热 and
						// title 游 give [热]游, and the span runs from 0 to 3, the tag length plus
						// the two brackets.
						if (!list_possible.get(i).getString("trip_title_tag")
								.trim().equals("")) {
							SpannableStringBuilder ssb = new SpannableStringBuilder(
									"["
											+ list_possible.get(i).getString(
													"trip_title_tag")
											+ "]"
											+ list_possible.get(i).getString(
													"trip_title"));
							ssb.setSpan(
									redSpan,
									0,
									list_possible.get(i).getString(
											"trip_title_tag").length() + 2,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							tv_special_title.setText(ssb);
						} else
							tv_special_title.setText(list_possible.get(i)
									.getString("trip_title"));
						tv_special_time.setText(list_possible.get(i).getString(
								"trip_yd"));
						tv_special_price.setText(list_possible.get(i)
								.getString("trip_price_sz"));
						tv_special_dw.setText(list_possible.get(i).getString(
								"trip_price_dw"));
						tv_special_icon_1.setText(list_possible.get(i)
								.getString("trip_review"));
						tv_special_icon_2.setText(list_possible.get(i)
								.getString("trip_num_read"));
						view.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(DetailActivity.this,
										DetailActivity.class).putExtra(
										"id_web_trip",
										list_possible.get(position).getString(
												"id_web_trip")));
							}
						});
						lin_detail_possible_content.addView(view);
					}
				} else
					lin_detail_possible.setVisibility(View.GONE);

				// 偶买噶
				if (!pathMap.get("love").toString().trim().equals("")) {
					// Link rows: the image block is hidden when img contains nophoto.gif, labels
					// split on either kind of comma become chips, and a tap opens
					// AdvertisementWebActivity with that row's url and title.
					lin_detail_like.setVisibility(View.VISIBLE);
					final List<PathMap> list_like = new ArrayList<PathMap>();
					list_like.addAll(pathMap.getList("love", PathMap.class));
					for (int i = 0; i < list_like.size(); i++) {
						View view = View.inflate(DetailActivity.this,
								R.layout.item_detail_like, null);
						RelativeLayout relin_logo = (RelativeLayout) view
								.findViewById(R.id.relin_logo);
						LinearLayout lin_detail_like_type = (LinearLayout) view
								.findViewById(R.id.lin_detail_like_type);
						ImageView img_logo = (ImageView) view
								.findViewById(R.id.img_logo);
						TextView tv_subscribe_title = (TextView) view
								.findViewById(R.id.tv_subscribe_title);

						final int position = i;
						if (list_like.get(i).getString("img")
								.contains("nophoto.gif"))
							relin_logo.setVisibility(View.GONE);
						else {
							img_logo.setTag(list_like.get(i).getString("img"));
							ImageUtil.IMAGE_SD_CACHE.get(list_like.get(i)
									.getString("img"), img_logo);
						}

						if (!list_like.get(i).getString("label").trim()
								.equals("")) {
							String[] labels = list_like.get(i)
									.getString("label").replace("，", ",")
									.split(",");
							for (int j = 0; j < labels.length; j++) {
								View view_like_type = View.inflate(
										DetailActivity.this,
										R.layout.item_like_type, null);
								TextView tv_like_type = (TextView) view_like_type
										.findViewById(R.id.tv_like_type);
								tv_like_type.setText(labels[j]);
								lin_detail_like_type.addView(view_like_type);
							}
						}
						tv_subscribe_title.setText(list_like.get(i).getString(
								"title"));
						view.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								bundle.putString("url", list_like
										.get(position).getString("url"));
								bundle.putString("title", list_like
										.get(position).getString("title"));
								startActivity(new Intent(DetailActivity.this,
										AdvertisementWebActivity.class)
										.putExtras(bundle));
							}
						});
						lin_detail_like_content.addView(view);
					}
				} else
					lin_detail_like.setVisibility(View.GONE);

				// 广告
				if (pathMap.get("adv") != null
						&& !pathMap.get("adv").toString().trim().equals("")) {
					// The banner uses only the first adv entry, and unlike the lists above, adv is
					// checked for null before toString. The image loads only when its URL is
					// non-empty and free of nophoto.
					img_adver.setTag(pathMap.getList("adv", PathMap.class)
							.get(0).getString("img"));
					if (!pathMap.getList("adv", PathMap.class).get(0)
							.getString("img").contains("nophoto")
							&& !pathMap.getList("adv", PathMap.class).get(0)
									.getString("img").equals(""))
						ImageUtil.IMAGE_SD_CACHE.get(pathMap.getList("adv",
								PathMap.class).get(0).getString("img"),img_adver);
					// A tap opens the banner's url titled 广告, but only when that url is not blank;
					// otherwise it does nothing.
					img_adver.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!pathMap.getList("adv", PathMap.class).get(0)
									.getString("url").trim().equals("")) {
								Bundle bundle = new Bundle();
								bundle.putString(
										"url",
										pathMap.getList("adv", PathMap.class)
												.get(0).getString("url"));
								bundle.putString("title", "广告");
								startActivity(new Intent(DetailActivity.this,
										AdvertisementWebActivity.class)
										.putExtras(bundle));
							}
						}
					});
				}
				tv_detail_endtime.setText(pathMap.getString("trip_ww_url_time"));
				// Booking becomes clickable only when trip_ww_url_click is 1: the orange
				// background is set, trip_ww_url is stored and this activity becomes the listener.
				// For any other value only the dark background is set.
				if (pathMap.getInt("trip_ww_url_click") == 1) {
					relin_look.setBackgroundResource(R.drawable.shape_orange);
					trip_ww_url = pathMap.getString("trip_ww_url");
					relin_look.setOnClickListener(DetailActivity.this);
				} else
					relin_look.setBackgroundResource(R.drawable.shape_dark_corners);
			}

			@Override
			public void fail(HttpError result) {
				Toast toast = Toast
						.makeText(DetailActivity.this, result.getMessage(),
								Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * Adds the offer to the collection of the stored mem_id. Only after the server answers does
	 * success show its message, set is_collect and switch to the filled icon.
	 */
	private void addCollect() {
		PathMap map = new PathMap();
		map.put("model", "product");
		map.put("act", "collect");
		map.put("id", id_web_trip);
		map.put("mem_id", preferences.getString("_USER_ID", ""));
		httpKit_collect.get(this, "api/api.php", map, new HttpPathMapResp() {
			@Override
			public void success(PathMap result) {
				Toast toast = Toast.makeText(DetailActivity.this,
						result.getString("message"), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				is_collect = true;
				img_top_collect.setImageResource(R.drawable.collect_done);
			}

			@Override
			public void fail(HttpError result) {
				Toast toast = Toast
						.makeText(DetailActivity.this, result.getMessage(),
								Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * Mirror of addCollect that sends del_collect. On success it clears is_collect and restores
	 * the empty star.
	 */
	private void deleteCollect() {
		PathMap map = new PathMap();
		map.put("model", "product");
		map.put("act", "del_collect");
		map.put("id", id_web_trip);
		map.put("mem_id", preferences.getString("_USER_ID", ""));
		httpKit_collect.get(this, "api/api.php", map, new HttpPathMapResp() {
			@Override
			public void success(PathMap result) {
				Toast toast = Toast.makeText(DetailActivity.this,
						result.getString("message"), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				is_collect = false;
				img_top_collect.setImageResource(R.drawable.dingjiudian_03);
			}

			@Override
			public void fail(HttpError result) {
				Toast toast = Toast
						.makeText(DetailActivity.this, result.getMessage(),
								Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * like_type 1 sends the worth key and 2 the unworth key; any other value sends no key, and
	 * onClick only ever passes 1. The response's data replaces both vote flags, but only type 1
	 * writes total into the like count.
	 */
	private void setLikeTotal(final int like_type) {
		PathMap map = new PathMap();
		map.put("model", "product");
		map.put("act", "addnum");
		map.put("id", id_web_trip);
		map.put("version", manager.getDeviceId());
		switch (like_type) {
		case 1:
			map.put("key", "trip_num_worth");
			break;
		case 2:
			map.put("key", "trip_num_unworth");
			break;
		}
		// The icon follows isworth with the same rule as in getDetail, so after a successful vote
		// the button turns red and later taps show the toast.
		httpKit_like.get(this, "api/api.php", map, new HttpPathMapResp() {
			@Override
			public void success(PathMap result) {
				PathMap map = result.getPathMap("data");
				isworth = map.getInt("isworth");
				isunworth = map.getInt("isunworth");
				switch (like_type) {
				case 1:
					tv_detail_zhi.setText(map.getString("total"));
					break;
				}
				if (isworth == 1) {
					tv_detail_zhi.setCompoundDrawables(icon_detail_like_checked,
							null, null, null);
					tv_detail_zhi.setTextColor(Color.parseColor("#D1300D"));
				} else {
					tv_detail_zhi.setCompoundDrawables(
							icon_detail_like_unchecked, null, null, null);
					tv_detail_zhi.setTextColor(Color.parseColor("#CAC9C9"));
				}
			}

			@Override
			public void fail(HttpError result) {
				Toast toast = Toast
						.makeText(DetailActivity.this, result.getMessage(),
								Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/** 初始化id */
	private void findView() {
		// Besides binding views, loads the preferences, telephony manager, intent extras, HTTP
		// clients, handlers and bounded drawables that getDetail and the click handlers rely on.
		preferences = Common.getSharedPreferences(getApplicationContext());
		manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		id_web_trip = getIntent().getStringExtra("id_web_trip");
		trip_review = getIntent().getStringExtra("trip_review");
		list_Advertisement = new ArrayList<PathMap>();
		httpKit = HttpKit.create(HttpKit.PLATFORM.OTHER);
		httpKit_like = HttpKit.create(HttpKit.PLATFORM.OTHER);
		httpKit_collect = HttpKit.create(HttpKit.PLATFORM.OTHER);
		
		resources = getResources();
		// Created here on the thread running onCreate, so share results are handled on that
		// thread.
		handler_share = new Handler(this);
		redSpan = new ForegroundColorSpan(resources.getColor(R.color.tab_checked));
		img_jiantou_up = resources.getDrawable(R.drawable.xiangqing_21);
		// Bounds are set to each drawable's minimum size because setCompoundDrawables, unlike its
		// WithIntrinsicBounds variant, draws a drawable at its existing bounds; without this step
		// the arrows and like icons would have no size.
		img_jiantou_up.setBounds(0, 0, img_jiantou_up.getMinimumWidth(),
				img_jiantou_up.getMinimumHeight());
		img_jiantou_down = resources.getDrawable(R.drawable.xiangqing_25);
		img_jiantou_down.setBounds(0, 0, img_jiantou_down.getMinimumWidth(),
				img_jiantou_down.getMinimumHeight());
		img_jiantou_left = resources.getDrawable(R.drawable.dingjiudian_18);
		img_jiantou_left.setBounds(0, 0, img_jiantou_left.getMinimumWidth(),
				img_jiantou_left.getMinimumHeight());
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("详情");
		img_top_back = (ImageView) findViewById(R.id.img_top_back);
		img_top_back.setVisibility(View.VISIBLE);
		img_top_back.setOnClickListener(this);
		img_top_collect = (ImageView) findViewById(R.id.img_top_collect);
		img_top_collect.setVisibility(View.VISIBLE);
		img_top_collect.setOnClickListener(this);
		img_top_share = (ImageView) findViewById(R.id.img_top_share);
		img_top_share.setVisibility(View.VISIBLE);
		img_top_share.setOnClickListener(this);
		tv_top_pinglun = (TextView) findViewById(R.id.tv_top_pinglun);
		tv_top_pinglun.setVisibility(View.VISIBLE);
		tv_top_pinglun.setOnClickListener(this);
		adv_pager = (ViewPager) findViewById(R.id.adv_pager);
		viewGroup = (ViewGroup) findViewById(R.id.viewGroup);
		// Created before any carousel work, because initViewPager and the pager's touch listener
		// call its sleep method.
		taggletHandler = new TaggleHandler();
		tv_detail_price = (TextView) findViewById(R.id.tv_detail_price);
		tv_detail_title = (TextView) findViewById(R.id.tv_detail_title);
		web_detail_content = (TestWebView) findViewById(R.id.web_detail_content);
		WebSettings settings = web_detail_content.getSettings();
		// SINGLE_COLUMN makes the web view lay the HTML body out to fit the screen width.
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		web_detail_content.setVerticalScrollBarEnabled(false);
		web_detail_content.setVerticalScrollbarOverlay(false);
		web_detail_content.setHorizontalScrollBarEnabled(false);
		web_detail_content.setHorizontalScrollbarOverlay(false);

		// The second setBackgroundColor call replaces the first, so the web view ends up white.
		web_detail_content
				.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
		web_detail_content
				.setBackgroundColor(getResources().getColor(android.R.color.white));
		// Links in the body are not followed inside the web view: any URL becomes an ACTION_VIEW
		// intent, and if no app can handle it, startActivity throws ActivityNotFoundException.
		web_detail_content.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				startActivity(intent);
				return true;// 链接交给外部浏览器打开
			}
		});
		tv_detail_looknum = (TextView) findViewById(R.id.tv_detail_looknum);
		tv_detail_zhi = (TextView) findViewById(R.id.tv_detail_zhi);
		tv_detail_zhi.setOnClickListener(this);
		tv_detail_buzhi = (TextView) findViewById(R.id.tv_detail_buzhi);
		tv_detail_buzhi.setOnClickListener(this);
		tv_detail_startaddr = (TextView) findViewById(R.id.tv_detail_startaddr);
		tv_detail_endaddr = (TextView) findViewById(R.id.tv_detail_endaddr);
		tv_detail_looktime = (TextView) findViewById(R.id.tv_detail_looktime);
		tv_detail_starttime = (TextView) findViewById(R.id.tv_detail_starttime);
		lin_detail_content = (LinearLayout) findViewById(R.id.lin_detail_content);
		lin_detail_possible = (LinearLayout) findViewById(R.id.lin_detail_possible);
		lin_detail_possible_content = (LinearLayout) findViewById(R.id.lin_detail_possible_content);
		lin_detail_like = (LinearLayout) findViewById(R.id.lin_detail_like);
		lin_detail_like_content = (LinearLayout) findViewById(R.id.lin_detail_like_content);
		tv_detail_endtime = (TextView) findViewById(R.id.tv_detail_endtime);
		relin_look = (RelativeLayout) findViewById(R.id.relin_look);
		scroll = (FreeScrollView) findViewById(R.id.scroll);
		img_adver = (ResizableImageView) findViewById(R.id.img_adver);
		table_cfd = (TableRow) findViewById(R.id.table_cfd);
		table_mdd = (TableRow) findViewById(R.id.table_mdd);
		table_yuding = (TableRow) findViewById(R.id.table_yuding);
		table_chufa = (TableRow) findViewById(R.id.table_chufa);
		lin_type = (LinearLayout) findViewById(R.id.lin_type);

		// The dislike button always has the grey comment-style icon and shows trip_review; in
		// onClick it opens comments and never casts a vote.
		icon_detail_dislike_checked = resources.getDrawable(R.drawable.detail_infor_icon);
		icon_detail_dislike_checked.setBounds(0, 0,
				icon_detail_dislike_checked.getMinimumWidth(),
				icon_detail_dislike_checked.getMinimumHeight());
		tv_detail_buzhi
				.setCompoundDrawables(icon_detail_dislike_checked, null, null, null);
		tv_detail_buzhi.setTextColor(Color.parseColor("#CAC9C9"));
		
		tv_detail_buzhi.setText(trip_review+"");

		icon_detail_like_unchecked = resources
				.getDrawable(R.drawable.icon_detail_like_unchecked);
		icon_detail_like_unchecked.setBounds(0, 0,
				icon_detail_like_unchecked.getMinimumWidth(),
				icon_detail_like_unchecked.getMinimumHeight());
		icon_detail_like_checked = resources
				.getDrawable(R.drawable.icon_detail_like_checked);
		icon_detail_like_checked.setBounds(0, 0,
				icon_detail_like_checked.getMinimumWidth(),
				icon_detail_like_checked.getMinimumHeight());
		
		// Long toast shown when the like button is tapped after a vote, and cancelled by the next
		// touch.
		toast = Toast.makeText(this, "小E提示你，你已点赞了，谢谢！",
				Toast.LENGTH_LONG);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// finish runs first. When Utils.PUSH_OK is set it is cleared, so this path runs once. If
		// Utils.IS_OPEN is set, the first task among up to 100 running tasks whose top activity is
		// in this package is brought to the front; otherwise ETravelActivity starts with NEW_TASK
		// and SINGLE_TOP.
		case R.id.img_top_back:
			finish();
			if(Utils.PUSH_OK){
				Utils.PUSH_OK =false;
				if(Utils.IS_OPEN){
					ActivityManager mAm = (ActivityManager) this
							.getSystemService(ACTIVITY_SERVICE);
					List<RunningTaskInfo> taskList = mAm.getRunningTasks(100);
					for (RunningTaskInfo rti : taskList) {
						if (rti.topActivity.getPackageName().equals(this.getPackageName())) {
							Log.e("dev_log", rti.topActivity.getClassName()
									+"\n"+rti.id);
							mAm.moveTaskToFront(rti.id, 0);
							break;
						}
					}
				}else{
					Intent resultIntent = new Intent(this, ETravelActivity.class);
					resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_SINGLE_TOP);// 关键的一句，将新的activity置为栈顶
					startActivity(resultIntent);
				}
			}
			break;
		// A blank stored token means no login: LoginActivity starts with request code 0, and
		// onActivityResult refreshes the star only when that activity returns result code 1.
		case R.id.img_top_collect:
			if (!preferences.getString("_USER_TOKEN", "").equals(""))
				if (is_collect)
					deleteCollect();
				else
					addCollect();
			else
				startActivityForResult(new Intent(this, LoginActivity.class), 0);
			break;
		// Opens the share dialog with no preset platform and without silent mode.
		case R.id.img_top_share:
			showShare(false, null, false);
			break;
		case R.id.tv_top_pinglun:
			// Comments open on the web page when the offer has a forum id other than "0",
			// otherwise in the native list for this offer.
			if (!trip_ww_bbsid.trim().equals("0")) {
				Bundle bundle = new Bundle();
				bundle.putString("trip_ww_bbsid", trip_ww_bbsid);
				bundle.putString("trip_ww_bbsid_url", "");
				startActivity(new Intent(DetailActivity.this,
						CommentWebActivity.class).putExtras(bundle));
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("id", id_web_trip);
				startActivity(new Intent(DetailActivity.this,
						CommentListActivity.class).putExtras(bundle));
			}
			break;
		// A vote is sent only while neither flag is set; otherwise the prebuilt already-liked
		// toast is shown.
		case R.id.tv_detail_zhi:
			if(isworth == 0 && isunworth == 0)
				setLikeTotal(1);
			 else{
				 toast.show();
			 }
			 
			break;
		// Same routing as the header comment button, so both the count and the header link open
		// the same comment screen.
		case R.id.tv_detail_buzhi:
			if (!trip_ww_bbsid.trim().equals("0")) {
				Bundle bundle = new Bundle();
				bundle.putString("trip_ww_bbsid", trip_ww_bbsid);
				bundle.putString("trip_ww_bbsid_url", "");
				startActivity(new Intent(DetailActivity.this,
						CommentWebActivity.class).putExtras(bundle));
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("id", id_web_trip);
				startActivity(new Intent(DetailActivity.this,
						CommentListActivity.class).putExtras(bundle));
			}
			break;
		// This case is reached only after getDetail attached the listener; a blank trip_ww_url
		// still gives a toast instead of opening BookWebActivity.
		case R.id.relin_look:
			if (!trip_ww_url.trim().equals(""))
				startActivity(new Intent(DetailActivity.this, BookWebActivity.class).putExtra("url", trip_ww_url));
			else{
				Toast toast = Toast.makeText(this, "暂无预订资源", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		}
	}

	/** 第一层 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Makes the outer scroll view focusable, including in touch mode, and returns false so the
		// touch still reaches the view's normal handling.
		scroll.setFocusable(true);
		scroll.setFocusableInTouchMode(true);
		return false;
	}

	/** 分享 */
	private void showShare(boolean silent, String platform,
			boolean captureView) {
		// Share texts are built from the title and price views at call time. The price is added
		// after a bar only when its text is non-empty, so title 三亚 and price 99元 give 【三亚|99元】.
		final OnekeyShare oks = new OnekeyShare();
		oks.setTitle("E旅行");
		oks.setText("我在@E旅行网  发现了 "
				+ "【"
				+ tv_detail_title.getText().toString()
				+ (tv_detail_price.getText().toString().equals("") ? ""
						: "|" + tv_detail_price.getText().toString())
				+ "】，你要不要一起出发？预订链接："
				+ trip_fxurl
				+ "(分享来自E旅行APP):http://www.travel-share.example/APP/");
		/** 微信 朋友圈 */
		oks.setUrl(trip_fxurl);
		oks.setTitleUrl(trip_fxurl);
		// The local image is the default icon copied to external storage, because every call in
		// this class passes true to setShareImageUrl; the remote image is the first carousel
		// image.
		oks.setImagePath(setShareImageUrl(true));
		oks.setImageUrl(shareImagePath);

		oks.setSilent(silent);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		if (platform != null)
			oks.setPlatform(platform);
		oks.disableSSOWhenAuthorize();

		// Results are relayed as messages through handler_share, so the toasts are shown by
		// handleMessage on that handler's thread.
		oks.setCallback(new PlatformActionListener() {
			@Override
			public void onError(Platform platform, int action,
					Throwable throwable) {
				Message msg = new Message();
				msg.what = MSG_AUTH_ERROR;
				handler_share.sendMessage(msg);
			}

			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> res) {
				// Completions on email, SMS and QQ produce no success toast; every other platform
				// posts MSG_AUTH_COMPLETE, and a cancel produces nothing.
				if (platform.getName().equals(Email.NAME)
						|| platform.getName().equals(ShortMessage.NAME)
						|| platform.getName().equals(QQ.NAME))
					return;
				Message msg = new Message();
				msg.what = MSG_AUTH_COMPLETE;
				handler_share.sendMessage(msg);
			}

			@Override
			public void onCancel(Platform platform, int action) {
			}
		});

		// Runs per platform before sending and overrides the defaults set above; a platform not
		// listed below keeps those defaults.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform,
					ShareParams paramsToShare) {
				// Weibo gets the full sentence with the share link and the default icon as its
				// image.
				if (platform.getName().equals(SinaWeibo.NAME)) {
					paramsToShare
							.setText("我在@E旅行网  发现了 "
									+ "【"
									+ tv_detail_title
											.getText()
											.toString()
									+ (tv_detail_price.getText()
											.toString().equals("") ? ""
											: "|"
													+ tv_detail_price
															.getText()
															.toString())
									+ "】，你要不要一起出发？预订链接：" + trip_fxurl
									+ "(分享来自E旅行APP):"
									+ "http://www.travel-share.example/APP/");
					paramsToShare.setImagePath(setShareImageUrl(true));
				} else if (platform.getName().equals(Wechat.NAME)) {
					// WeChat chat gets only the title and price as text, plus the share link and
					// both images.
					paramsToShare.setText(tv_detail_title.getText().toString()
							+ (tv_detail_price.getText().toString().equals("") ? ""
									: "|" + tv_detail_price.getText().toString()));
					paramsToShare.setUrl(trip_fxurl);
					paramsToShare.setTitleUrl(trip_fxurl);
					paramsToShare.setImagePath(setShareImageUrl(true));
					paramsToShare.setImageUrl(shareImagePath);
				} else if (platform.getName().equals(WechatMoments.NAME)) {
					// WeChat Moments gets the same short title and price string, set as the title
					// instead of the text.
					paramsToShare.setTitle(tv_detail_title.getText()
							.toString()
							+ (tv_detail_price.getText().toString().equals("") ? ""
									: "|" + tv_detail_price.getText().toString()));
					paramsToShare.setUrl(trip_fxurl);
					paramsToShare.setTitleUrl(trip_fxurl);
					paramsToShare.setImagePath(setShareImageUrl(true));
					paramsToShare.setImageUrl(shareImagePath);
				} else if (platform.getName().equals(QQ.NAME)) {
					// QQ is sent as text only: the link is inside the sentence, and the URLs and
					// images are cleared.
					paramsToShare.setText("我在E旅行发现了一条超值特价， 【"
							+ tv_detail_title.getText().toString()
							+ (tv_detail_price.getText().toString().equals("") ? ""
									: "|" + tv_detail_price.getText().toString())
							+ "】预订链接：" + trip_fxurl);
					paramsToShare.setUrl(null);
					paramsToShare.setTitleUrl(null);
					paramsToShare.setImagePath(null);
					paramsToShare.setImageUrl(null);
				} else if (platform.getName().equals(Email.NAME)) {
					// The email subject puts the price before the title with " | ", for example
					// 【99元 | 三亚】; the body repeats them and ends with the share link.
					paramsToShare
							.setTitle("特价来了，我发现了 【"
									+ (tv_detail_price.getText().toString().equals("") ? ""
											: tv_detail_price.getText()
													.toString() + " | ")
									+ tv_detail_title.getText().toString()
									+ "】好划算！");
					paramsToShare
							.setText((tv_detail_price.getText().toString().equals("") ? ""
									: tv_detail_price.getText().toString()
											+ " | ")
									+ " "
									+ tv_detail_title.getText().toString()
									+ "预订链接：" + trip_fxurl);
				} else if (platform.getName().equals(
						ShortMessage.NAME)) {
					// SMS text is cleared and then replaced with the same sentence as QQ, and all
					// links and images are removed, so only plain text is sent.
					paramsToShare.setText(null);
					paramsToShare
							.setText("我在E旅行发现了一条超值特价， 【"
									+ tv_detail_title.getText().toString()
									+ (tv_detail_price.getText().toString().equals("") ? ""
											: "|"
													+ tv_detail_price.getText()
															.toString())
									+ "】预订链接：" + trip_fxurl);
					paramsToShare.setUrl(null);
					paramsToShare.setTitleUrl(null);
					paramsToShare.setImagePath(null);
					paramsToShare.setImageUrl(null);
				}
			}
		});
		oks.show(this);
	}

	/**
	 * Each call decodes the bundled icon.png asset and writes it as PNG to the Etravel folder on
	 * external storage, creating the folder if needed; failures are only printed. It returns the
	 * cached first-image file only when is_default is false and that file exists; otherwise it
	 * returns the icon path, even if writing the icon failed.
	 */
	private String setShareImageUrl(boolean is_default) {
		/** 创建默认分享图 */
		AssetManager am = getAssets();
		InputStream is;
		try {
			is = am.open("icon.png");
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			File f = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ "Etravel"
					+ File.separator
					+ "icon.png");
			FileOutputStream fOut = null;
			try {
				f.getParentFile().mkdirs();
				f.createNewFile();
				fOut = new FileOutputStream(f);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// fOut stays null when the folder or file could not be created, and then the compress
			// step is skipped; the quality value 100 has no effect on PNG output.
			if (fOut != null) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				try {
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		/** 专享详情的首张大图缓存在本地地址 */
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "Etravel"
				+ File.separator
				+ String.format("%s.%s", Lang.md5(shareImagePath),
						Files.getSuffixName(shareImagePath));
		// The cache name is the MD5 of shareImagePath plus its suffix, so an image URL ending in
		// .jpg maps to <md5>.jpg in the same folder.
		File file = new File(path);

		return !is_default && file.exists() ? file.getAbsolutePath()
				: Environment.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator + "Etravel" + File.separator + "icon.png";
	}

	/**
	 * Only the login started from the collect button (request code 0) returning result code 1
	 * triggers a collect-status refresh.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == 1)
			initCollectStatus();
	}

	/** 轮播 */
	private void initViewPager() {
		// One ImageView per page plus two padding pages. With 3 images there are 5 views: view 0
		// shows image 2, views 1 to 3 show images 0 to 2, and view 4 shows image 0.
		for (int i = 0; i < list_Advertisement.size() + 2; i++) {
			ImageView img = new ImageView(this);
			advPics.add(img);
		}
		adv_pager.setAdapter(new MyPagerAdapter());
		// Starts on page 1 because page 0 is the padding copy of the last image.
		adv_pager.setCurrentItem(1); // 设置轮播图从第一张开始
		adv_pager.setOnPageChangeListener(this);
		// Down and move pause the autoplay, up resumes it and schedules a tick after 1 s, and any
		// other action only resumes it. Each event also stops the parent from intercepting the
		// swipe, and returning false lets the pager handle the event.
		adv_pager.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_DOWN:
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
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		// 创建一些小点 默认0 位置第一张效果图的点被隐藏
		dotList = new ArrayList<ImageView>();
		// The first and last dots belong to padding pages and stay hidden, dot 1 starts
		// highlighted, and with 3 images dots 1 to 3 are visible.
		for (int i = 0; i < advPics.size(); i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(12, 0, 12, 0);

			ImageView m = new ImageView(this);
			if (i == 0) {
				m.setVisibility(View.GONE);
			} else if (i == 1) {
				m.setVisibility(View.VISIBLE); // 默认选中第一张,即第二个点
				m.setBackgroundResource(R.drawable.dian1);
			} else if (i > 1 && i < advPics.size() - 1) {
				m.setVisibility(View.VISIBLE);
				m.setBackgroundResource(R.drawable.dian2);
			} else {
				m.setVisibility(View.GONE);
			}
			m.setLayoutParams(params);
			viewGroup.addView(m);
			dotList.add(m);
		}

		// The first autoplay tick fires 1 s after setup; later ticks follow at 5 s intervals.
		taggletHandler.sleep(1000);// 开始轮播效果
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Keeps the enclosing scroll view from taking over a horizontal swipe while the pager is
		// moving.
		adv_pager.getParent().requestDisallowInterceptTouchEvent(true);
	}

	@Override
	public void onPageSelected(int position) {
		int newposition = position;
		// With 3 images, selecting page 0 jumps to page 3 and selecting page 4 jumps to page 1,
		// both without animation, so swiping past either end wraps around. Real pages keep their
		// own index.
		if (position == 0) {
			newposition = list_Advertisement.size();
		} else if (position == list_Advertisement.size() + 1) {
			newposition = 1;
		}
		if (position != newposition) {
			currentItem = newposition;
		} else {
			currentItem = position;
		}
		adv_pager.setCurrentItem(currentItem, false);
		// Highlights the dot whose index equals the real page, because dots share advPics indexes.
		for (int i = 0; i < dotList.size(); i++) {
			if (i == currentItem) {
				dotList.get(i).setBackgroundResource(R.drawable.dian1);
			} else {
				dotList.get(i).setBackgroundResource(R.drawable.dian2);
			}
		}
	}

	/** 轮播适配器 */
	private class MyPagerAdapter extends PagerAdapter {

		/**
		 * Pages are the prebuilt advPics views; the adapter adds and removes those same instances,
		 * so each position always maps to one ImageView.
		 */
		@Override
		public int getCount() {
			return advPics.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity comparison is enough.
			return view == object;
		}

		/**
		 * Removes the same advPics instance that instantiateItem added at this position.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			((ViewPager) container).removeView(advPics.get(position));
		}

		/**
		 * Uses the overload that takes a View container. Each time a page is created, its image is
		 * loaded again from list_Advertisement, shifted by one, with the padding positions
		 * wrapping to the last and first images.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(advPics.get(position));

			if (advPics.get(position) != null) {
				// Every branch stores the URL as the tag, falls back to icon_5_2 for URLs that are
				// empty or contain nophoto, and stretches the image with FIT_XY.
				if (position == 0) {
					ImageView img = (ImageView) advPics.get(position);
					img.setTag(list_Advertisement
							.get(list_Advertisement.size() - 1)
							.getString("imgs"));
					if (!list_Advertisement
							.get(list_Advertisement.size() - 1)
							.getString("imgs").contains("nophoto")
							&& !list_Advertisement
									.get(list_Advertisement.size() - 1)
									.getString("imgs").equals(""))
						ImageUtil.IMAGE_SD_CACHE.get(list_Advertisement.get(
								list_Advertisement.size() - 1)
								.getString("imgs"), img);
					else
						img.setImageResource(R.drawable.icon_5_2);
					img.setScaleType(ScaleType.FIT_XY);
				} else if (position == advPics.size() - 1) {
					ImageView img = (ImageView) advPics.get(position);
					img.setTag(list_Advertisement.get(0).getString("imgs"));
					if (!list_Advertisement.get(0).getString("imgs")
							.contains("nophoto")
							&& !list_Advertisement.get(0).getString("imgs")
									.equals(""))
						ImageUtil.IMAGE_SD_CACHE.get(list_Advertisement.get(0)
								.getString("imgs"), img);
					else
						img.setImageResource(R.drawable.icon_5_2);
					img.setScaleType(ScaleType.FIT_XY);
				} else {
					ImageView img = (ImageView) advPics.get(position);
					img.setTag(list_Advertisement.get(position - 1).getString(
							"imgs"));
					if (!list_Advertisement.get(position - 1).getString("imgs")
							.contains("nophoto")
							&& !list_Advertisement.get(position - 1)
									.getString("imgs").equals(""))
						ImageUtil.IMAGE_SD_CACHE.get(list_Advertisement.get(
								position - 1).getString("imgs"), img);
					else
						img.setImageResource(R.drawable.icon_5_2);
					img.setScaleType(ScaleType.FIT_XY);
				}

				advPics.get(position).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {

							}
						});
			}
			return advPics.get(position);
		}
	}

	/**
	 * Message codes posted to handler_share by the share callbacks and read in handleMessage.
	 */
	private static final int MSG_AUTH_ERROR = 3;
	private static final int MSG_AUTH_COMPLETE = 4;
	/**
	 * Shows a failure or success toast for the relayed share result; returning false lets
	 * Handler's own handleMessage run as well.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_AUTH_ERROR: {
			Toast.makeText(this, "分享失败!", Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_AUTH_COMPLETE: {
			Toast.makeText(this, "分享成功!", Toast.LENGTH_SHORT).show();
		}
			break;
		}
		return false;
	}

	/** 轮播计时 */
	@SuppressLint("HandlerLeak")
	private class TaggleHandler extends Handler {
		/**
		 * A tick shows currentItem with animation and schedules the next tick 5 s later, then
		 * advances currentItem, resetting it to 1 once it has reached advPics.size().
		 */
		@Override
		public void handleMessage(Message msg) {
			if (isContinue) {
				adv_pager.setCurrentItem(currentItem, true);
				sleep(5000);
				if (currentItem >= advPics.size()) {
					currentItem = 1;
				} else {
					currentItem++;
				}
			}
		}

		/**
		 * Removes any pending what-0 tick before posting a new one, so at most one tick is queued
		 * however often it is called.
		 */
		public void sleep(long delayTimes) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayTimes);
		}
	}
	
	/**
	 * Every touch anywhere on the screen cancels the already-liked toast before normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		toast.cancel();
		return super.dispatchTouchEvent(ev); 
	}


	/** The carousel stops with the screen: no tick is left queued or scheduled again. */
	@Override
	protected void onDestroy() {
		isContinue = false;
		// Removes any tick still queued; together with the cleared flag, a tick already being
		// handled cannot reschedule itself.
		taggletHandler.removeMessages(0);
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back with Utils.PUSH_OK set clears the flag. If Utils.IS_OPEN is set, every running
			// task among up to 100 whose top activity is in this package is moved to the front;
			// otherwise ETravelActivity starts in a new task.
			if(keyCode == KeyEvent.KEYCODE_BACK && Utils.PUSH_OK){
				Utils.PUSH_OK =false;
				if(Utils.IS_OPEN){
					ActivityManager mAm = (ActivityManager) this
							.getSystemService(ACTIVITY_SERVICE);
					List<RunningTaskInfo> taskList = mAm.getRunningTasks(100);
					for (RunningTaskInfo rti : taskList) {
						if (rti.topActivity.getPackageName().equals(this.getPackageName())) {
							mAm.moveTaskToFront(rti.id, 0);
							Log.e("dev_log", rti.topActivity.getClassName());
						}
					}
				}else{
					Intent resultIntent = new Intent(this, ETravelActivity.class);
					resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_SINGLE_TOP);// 关键的一句，将新的activity置为栈顶
					startActivity(resultIntent);
				}
			}
			// Every back press then finishes the activity before the default key handling runs.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
	}
}
