/*
 * Lists subscription records as item_subscribe rows showing an image, a type label, a title built
 * from cfd and mdd, a date text and a count. Rows are recycled through a Holder stored in the view
 * tag. When a record's check is true, a delete icon slides in, and tapping it reports the row
 * position to the CollectClick registered with setCollectClick. The adapter removes nothing
 * itself; it only passes the position along with flag 0.
 */
package com.ralterex.etravel.adapter;

import android.content.Context;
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

//订阅管理适配器
public class SubscribeAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<PathMap> list = new ArrayList<PathMap>();
	private Holder holder = null;
	/**
	 * Rebuilt on every bind of a checked row, so each such bind gets a fresh slide-in.
	 */
	private TranslateAnimation mShowAction = null;  
	private TranslateAnimation mHiddenAction = null;
	private CollectClick collectClick;
	/**
	 * Receives the position of the row whose delete icon was tapped; the only flag this adapter
	 * sends is 0.
	 */
	public interface CollectClick {
		public void onclick(int position,int flag);
	}
	/**
	 * Replaces any earlier callback, so only the last one set receives clicks.
	 */
	public void setCollectClick(CollectClick collectClick){
		this.collectClick=collectClick;
	}
	
	private class Holder {
		private ImageView img_logo;
		private TextView tv_logo_type;
		private TextView tv_subscribe_title;
		private TextView tv_subscribe_time;
		private TextView tv_subscribe_num;
		private ImageView img_delete;
	}

	public SubscribeAdapter(Context context, List<PathMap> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_subscribe, null);
			holder.tv_logo_type = (TextView) convertView.findViewById(R.id.tv_logo_type);
			holder.img_logo = (ImageView) convertView.findViewById(R.id.img_logo);
			holder.img_delete = (ImageView) convertView.findViewById(R.id.img_delete);
			holder.tv_subscribe_title = (TextView) convertView.findViewById(R.id.tv_subscribe_title);
			holder.tv_subscribe_time = (TextView) convertView.findViewById(R.id.tv_subscribe_time);
			holder.tv_subscribe_num = (TextView) convertView.findViewById(R.id.tv_subscribe_num);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		holder.img_logo.setTag(list.get(position).getString("img"));
		// An empty img, or one containing "nophoto", shows icon_3_1, a different default from the
		// search list; other values load through ImageUtil.IMAGE_SD_CACHE.
		if (list.get(position).getString("img").contains("nophoto")
				|| list.get(position).getString("img").equals("")) {
			holder.img_logo.setImageResource(R.drawable.icon_3_1);
		} else {
			ImageUtil.IMAGE_SD_CACHE.get(list.get(position).getString("img"),
					holder.img_logo);
		}

		holder.tv_logo_type.setText(list.get(position).getString("type"));
		// Both cfd and mdd non-blank gives "cfd-mdd" ("A" and "B" give "A-B"); only one gives that
		// one alone. Trim is used only for the test, so the untrimmed values are displayed.
		if (!list.get(position).getString("cfd").trim().equals("")
				&& !list.get(position).getString("mdd").trim().equals("")) {
			holder.tv_subscribe_title.setText(list.get(position).getString("cfd") + 
					"-" + list.get(position).getString("mdd"));
		} else if (!list.get(position).getString("cfd").trim()
				.equals("")) {
			holder.tv_subscribe_title.setText(list.get(position).getString("cfd"));
		} else if (!list.get(position).getString("mdd").trim()
				.equals("")) {
			holder.tv_subscribe_title.setText(list.get(position).getString("mdd"));
		} else {
			// Setting empty text clears a title left over from the record a recycled row showed
			// before.
			holder.tv_subscribe_title.setText("");
		}
		holder.tv_subscribe_time.setText(list.get(position).getString("lxdate_str"));
		holder.tv_subscribe_num.setText(list.get(position).getString("num"));
		//删除动画
		final int delete_position=position;
		if(list.get(position).getBoolean("check")){
			// Moves horizontally from minus one own width to zero, so the icon slides in from the
			// left to its place over 500 ms.
			mShowAction = new TranslateAnimation(
	                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, 
	                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);  
		      mShowAction.setDuration(500);  
		      // Attached rather than started, so it runs when the icon is next drawn; each rebind
		      // of a checked row, such as after scrolling, attaches a new one.
		      holder.img_delete.setAnimation(mShowAction); 
		      holder.img_delete.setVisibility(View.VISIBLE);
		      // The listener is replaced on each bind so a recycled row reports its current
		      // position, not the one it was first created for.
		      holder.img_delete.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
							collectClick.onclick(delete_position,0);
					}
				});
		}else{
			  mHiddenAction = new TranslateAnimation(
		                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, 
		                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);  
			      mHiddenAction.setDuration(500); 
			      // Unchecked rows take the icon out of the layout with GONE, without any
			      // animation.
			      holder.img_delete.setVisibility(View.GONE);
		}

		return convertView;
	}

}
