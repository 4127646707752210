/*
 * Lists category entries as rows of item_special_type_3, each with a label and a checked or
 * unchecked look. The label comes from title when that key is present and otherwise from name. A
 * record counts as selected only when it has a check key whose boolean is true. The adapter never
 * writes check itself, so the highlight follows whatever check values the records hold at bind
 * time.
 */
package com.ralterex.etravel.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app1580.util.PathMap;
import com.ralterex.etravel.R;

import java.util.ArrayList;
import java.util.List;

/***
 * @description 特价产品分类 根据一级分类筛选数据列表
 */
public class SpecialType2Adapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private Resources resources;
	/**
	 * Replaced in the constructor by the caller's list object, which holds both the labels and the
	 * selection flags.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	private Holder holder = null;

	private class Holder {
		private View view_check;
		private TextView tv_type;
		private View view_check_line;
	}

	public SpecialType2Adapter(Context context, List<PathMap> list) {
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
			convertView = inflater.inflate(R.layout.item_special_type_3, null);
			holder.view_check = convertView.findViewById(R.id.view_check);
			holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
			holder.view_check_line = convertView.findViewById(R.id.view_check_line);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Only presence is tested, so a title key holding an empty value still wins over name.
		if (list.get(position).get("title") != null) {
			holder.tv_type.setText(list.get(position).getString("title"));
		} else {
			holder.tv_type.setText(list.get(position).getString("name"));
		}

		// The null test comes first so records without a check key are shown unselected and never
		// reach getBoolean.
		if (list.get(position).get("check") != null
				&& list.get(position).getBoolean("check")) {
			// Selected rows show the marker, hide the divider with INVISIBLE so it still takes up
			// space, and use the bg_checked background.
			holder.view_check.setVisibility(View.VISIBLE);
			holder.view_check_line.setVisibility(View.INVISIBLE);
			convertView.setBackgroundColor(resources.getColor(R.color.bg_checked));
		} else {
			// Both branches set the background explicitly so a recycled row does not keep the
			// previous record's highlight.
			holder.view_check.setVisibility(View.INVISIBLE);
			holder.view_check_line.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(resources.getColor(R.color.white));
		}
		return convertView;
	}

}
