/*
 * Adapts a list of PathMap rows into list items showing a trip's image, up to two tag badges, a
 * title with an optional highlighted prefix, a time, a price and two counters. Rows reuse their
 * views through a Holder kept in each view's tag. A row whose check flag is true slides in a
 * delete button, and a click on it is forwarded with the row position to the DeleteClick set
 * through setDeleteClick.
 */
package com.ralterex.etravel.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app1580.util.PathMap;
import com.ralterex.etravel.R;
import com.ralterex.etravel.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class CollectAdapter extends BaseAdapter {
	private List<PathMap> list = new ArrayList<PathMap>();
	private Context context;
	private LayoutInflater inflater;
	private DeleteClick deleteClick;
	
	/**
	 * Must be set before a checked row's delete button is tapped, because the click handler calls
	 * it directly.
	 */
	public void setDeleteClick(DeleteClick deleteClick) {
		this.deleteClick = deleteClick;
	}

	/**
	 * Shared across getView calls; it refers to the current row's holder only during a single
	 * call.
	 */
	private Holder holder = null;
	private Resources resources;
	/**
	 * Built once from the tab_checked colour and reused for the title prefix of every row.
	 */
	private ForegroundColorSpan redSpan = null;
	private TranslateAnimation mShowAction = null;
	private TranslateAnimation mHiddenAction = null;

	/**
	 * Keeps the caller's list reference itself rather than a copy, so later changes to that list
	 * are what the adapter reads.
	 */
	public CollectAdapter(Context context, List<PathMap> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
		redSpan = new ForegroundColorSpan(resources.getColor(R.color.tab_checked));
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Child views are looked up only when a new row is inflated; recycled rows get their
		// holder back from the tag.
		if (convertView == null) { 
			holder = new Holder();  
			convertView = inflater.inflate(R.layout.item_special, null);
			holder.img_logo = (ImageView) convertView.findViewById(R.id.img_logo);
			holder.img_delete = (ImageView) convertView.findViewById(R.id.img_delete);
			holder.tv_logo_type_1 = (TextView) convertView.findViewById(R.id.tv_logo_type_1);
			holder.tv_logo_type_2 = (TextView) convertView.findViewById(R.id.tv_logo_type_2);
			holder.tv_special_title = (TextView) convertView.findViewById(R.id.tv_special_title);
			holder.tv_special_time = (TextView) convertView.findViewById(R.id.tv_special_time);
			holder.tv_special_price = (TextView) convertView.findViewById(R.id.tv_special_price);
			holder.tv_special_icon_1 = (TextView) convertView.findViewById(R.id.tv_special_icon_1);
			holder.tv_special_icon_2 = (TextView) convertView.findViewById(R.id.tv_special_icon_2);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();    
		}	
		
		// 特价标题标签 (a recycled row's badges are hidden first)
		holder.tv_logo_type_1.setVisibility(View.GONE);
		holder.tv_logo_type_2.setVisibility(View.GONE);
		// trip_tag is split on the full-width comma, and only the first two parts fill badges, so
		// a value with three tags shows just the first two. A blank trip_tag leaves both badges
		// hidden.
		if (!list.get(position).getString("trip_tag").trim().equals("")) {
			String[] tags = list.get(position).getString("trip_tag").split("，");
			for(int i= 0; i< tags.length; i++) {
				switch (i) {
				case 0:
					holder.tv_logo_type_1.setText(tags[0]);
					holder.tv_logo_type_1.setVisibility(View.VISIBLE);
					break;
				case 1:
					holder.tv_logo_type_2.setText(tags[1]);
					holder.tv_logo_type_2.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		}
		
		// 特价LOGO图片
		holder.img_logo.setTag(list.get(position).getString("trip_img"));
		if (list.get(position).getString("trip_img").contains("nophoto")|| list.get(position).getString("trip_img").equals("")) {
			holder.img_logo.setImageResource(R.drawable.icon_7_5);
		} else {
			ImageUtil.IMAGE_SD_CACHE_LIST.get(list.get(position).getString("trip_img"), holder.img_logo);
		}
		// 特价标题
		if (!list.get(position).getString("trip_title_tag").trim().equals("")) {
			SpannableStringBuilder builder = new SpannableStringBuilder("[" + list.get(position).getString("trip_title_tag")+ "]" + list.get(position).getString("trip_title"));
			// The span length is the tag length plus 2 for the brackets, so for a 2-character tag
			// positions 0 to 4 cover the whole bracketed prefix and the title itself stays
			// uncoloured.
			builder.setSpan(redSpan, 0, list.get(position).getString("trip_title_tag").length() + 2,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tv_special_title.setText(builder);
		} else {
			holder.tv_special_title.setText(list.get(position).getString("trip_title"));
		}	
		// 特价时间
		holder.tv_special_time.setText(list.get(position).getString("trip_yd"));
		// 特价价格
		holder.tv_special_price.setText(list.get(position).getString("trip_price_sz"));
		// 评论数量
		holder.tv_special_icon_1.setText(list.get(position).getString("trip_review"));
		// 浏览数量
		holder.tv_special_icon_2.setText(list.get(position).getString("trip_num_read"));
		
		// Copied into a final local so the anonymous listener can capture this row's position.
		final int delete_position = position;
		if(list.get(position).getBoolean("check")){
			// Starts one view width to the left of its place and slides into position over 500 ms.
			mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,  
			    Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,  
			    Animation.RELATIVE_TO_SELF, 0.0f);  
			mShowAction.setDuration(500);
			holder.img_delete.setAnimation(mShowAction);
			holder.img_delete.setVisibility(View.VISIBLE);
			holder.img_delete.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					deleteClick.onclick(delete_position, 0);
				}
			});
		}else{
			mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,  
			    Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,  
			    Animation.RELATIVE_TO_SELF, 0.0f);  
			mHiddenAction.setDuration(500);
	        // Unchecked rows hide the delete button without any animation being applied.
	        holder.img_delete.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class Holder { 
		private ImageView img_logo, img_delete;
		private TextView tv_logo_type_1, tv_logo_type_2, tv_special_title, tv_special_time, tv_special_price;
		private TextView tv_special_icon_1,tv_special_icon_2;

	}
	/**
	 * Receives the row position and an action code; the only call in this adapter passes 0.
	 */
	public interface DeleteClick{
		void onclick(int position,int action);
	}
}
