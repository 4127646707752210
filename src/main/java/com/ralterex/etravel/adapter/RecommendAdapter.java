/*
 * Feeds a list view with one row per PathMap, showing its "title" text and the image found at its
 * "img" address. getView reuses a recycled row and the Holder kept in its tag, so the layout is
 * inflated and its two views are looked up once per row. The image comes from
 * ImageUtil.IMAGE_SD_CACHE, which matches a download that finishes later to the row through the
 * image view's tag.
 */
package com.ralterex.etravel.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ImageView;

import com.app1580.util.PathMap;
import com.ralterex.etravel.R;
import com.ralterex.etravel.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

/***
 * @description 推荐应用 图标和名称
 */
public class RecommendAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private Resources resources;
	private List<PathMap> list = new ArrayList<PathMap>();
	/**
	 * Holder of the row being bound by the current getView call; it is replaced on every call.
	 */
	private Holder holder = null;

	private class Holder {
		private ImageView img_app_logo;
		private TextView tv_app_name;
	}

	public RecommendAdapter(Context context, List<PathMap> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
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
			convertView = inflater.inflate(R.layout.item_recommend, null);
			holder.img_app_logo = (ImageView) convertView.findViewById(R.id.img_app_logo);
			holder.tv_app_name = (TextView) convertView.findViewById(R.id.tv_app_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		holder.tv_app_name.setText(list.get(position).getString("title"));
		// The tag must be set before the cache call. A download that finishes later is shown only
		// if the tag still names its address, so a recycled row keeps its new image.
		holder.img_app_logo.setTag(list.get(position).getString("img"));
		// When get returns false (blank address, nophoto address or a download under way), the row
		// shows icon_3_1 over the cache's own placeholder until the download arrives.
		if (!ImageUtil.IMAGE_SD_CACHE.get(list.get(position).getString("img"), holder.img_app_logo))
			holder.img_app_logo.setImageResource(R.drawable.icon_3_1);
		return convertView;
	}

}
