/*
 * Shows search results as rows of item_special_search, each built from one PathMap record with a
 * title, an English title, a count and an image. Rows are recycled through a Holder kept in the
 * view tag. Every bind rewrites all three texts and the image, so a recycled row shows only the
 * current record.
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
import com.ralterex.etravel.util.ImageUtil;
import com.ralterex.etravel.util.SquareLayout;

import java.util.ArrayList;
import java.util.List;

/***
 * @description 专辑搜索结果数据Adapter
 */
public class SpecialSearchAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Replaced in the constructor by the caller's own list object, which getCount and getView read
	 * directly.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	private Holder holder = null;

	public SpecialSearchAdapter(Context context, List<PathMap> list) {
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
	 * The position doubles as the id, so ids track slots and not records.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_special_search, null);
			holder.lin_logo = (SquareLayout)convertView.findViewById(R.id.lin_logo);
			holder.img_logo = (ImageView) convertView.findViewById(R.id.img_logo);
			holder.tv_search_addr = (TextView) convertView.findViewById(R.id.tv_search_addr);
			holder.tv_search_addreng = (TextView) convertView.findViewById(R.id.tv_search_addreng);
			holder.tv_subscribe_num = (TextView) convertView.findViewById(R.id.tv_subscribe_num);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Reads the keys title, title_en and num as strings, one per text view.
		holder.tv_search_addr.setText(list.get(position).getString("title"));
		holder.tv_search_addreng.setText(list.get(position).getString("title_en"));
		holder.tv_subscribe_num.setText(list.get(position).getString("num"));

		holder.img_logo.setTag(list.get(position).getString("img"));
		// An empty img, or one containing "nophoto", shows the bundled icon_7_5. Other values go
		// through ImageUtil.IMAGE_SD_CACHE.get with the view, whereas SpecialAdapter uses
		// ImageUtil.getImage.
		if (list.get(position).getString("img").contains("nophoto")
				|| list.get(position).getString("img").equals("")) {
			holder.img_logo.setImageResource(R.drawable.icon_7_5);
		} else {
			ImageUtil.IMAGE_SD_CACHE.get(list.get(position).getString("img"),
					holder.img_logo);
		}

		return convertView;
	}

	/**
	 * Caches the row's views so recycled rows skip findViewById.
	 */
	private class Holder {
		private ImageView img_logo;
		private TextView tv_search_addr;
		private TextView tv_search_addreng;
		private TextView tv_subscribe_num;
		private SquareLayout lin_logo;
	}
}
