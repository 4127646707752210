/*
 * Sizes its list from the PathMap records it is given, but fills every row with the same fixed
 * strings in six text views and never reads the records' contents. Each row is inflated from
 * item_special, the layout SpecialAdapter also uses. Views are cached through a Holder stored in
 * the view tag. Because the texts never vary, a recycled row looks the same as a fresh one.
 */
package com.ralterex.etravel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app1580.util.PathMap;
import com.ralterex.etravel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 特价机票列表数据Adapter
 */
public class SubscribeDetailAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Only getCount and getItem use the list; its records do not affect what a row shows.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	private Holder holder = null;

	/**
	 * Caches the row views so recycled rows skip the findViewById lookups.
	 */
	private class Holder {
		private ImageView img_logo;
		private TextView tv_logo_type;
		private TextView tv_special_title;
		private TextView tv_special_time;
		private TextView tv_special_price;
		private TextView tv_special_icon_1;
		private TextView tv_special_icon_2;
	}

	public SubscribeDetailAdapter(Context context, List<PathMap> list) {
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

	/**
	 * The position doubles as the id, so ids follow slots and not records.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The Holder is created and tagged only for newly inflated rows; recycled rows fetch it
		// back from the tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_special, null);
			holder.img_logo = (ImageView) convertView
					.findViewById(R.id.img_logo);
			holder.tv_logo_type = (TextView) convertView
					.findViewById(R.id.tv_logo_type);
			holder.tv_special_title = (TextView) convertView
					.findViewById(R.id.tv_special_title);
			holder.tv_special_time = (TextView) convertView
					.findViewById(R.id.tv_special_time);
			holder.tv_special_price = (TextView) convertView
					.findViewById(R.id.tv_special_price);
			holder.tv_special_icon_1 = (TextView) convertView
					.findViewById(R.id.tv_special_icon_1);
			holder.tv_special_icon_2 = (TextView) convertView
					.findViewById(R.id.tv_special_icon_2);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Every row gets the same literals: a type label reading "air ticket", a fixed title, a
		// date range, a price of 2999 and 1234 in both counters.
		holder.tv_logo_type.setText("机票");
		holder.tv_special_title.setText("【穷游】北京往返新加坡+兰卡威6-8天含税机票");
		holder.tv_special_time.setText("2014年12月30日至2014年12月30日");
		holder.tv_special_price.setText("2999");
		holder.tv_special_icon_1.setText("1234");
		holder.tv_special_icon_2.setText("1234");
		return convertView;
	}

}
