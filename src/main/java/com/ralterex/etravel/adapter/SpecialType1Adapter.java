/*
 * Shows a single-column list of choices, each a PathMap with a "name" and a boolean "check". The
 * checked row shows its check mark and tab_checked text colour, while the other rows hide the mark
 * and use black. The adapter only reads the flags: whoever owns the list sets "check" and calls
 * notifyDataSetChanged to move the mark. Rows are recycled through a Holder kept in the view's
 * tag.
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
 * @description 特价产品筛选 类型、排序、时间的单列列表，选中项打勾
 */
public class SpecialType1Adapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private Resources resources;
	private List<PathMap> list = new ArrayList<PathMap>();
	private Holder holder = null;

	private class Holder {
		private View view_check;
		private TextView tv_type;
	}

	public SpecialType1Adapter(Context context, List<PathMap> list) {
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
			convertView = inflater.inflate(R.layout.item_special_type_1, null);
			holder.view_check = convertView.findViewById(R.id.view_check);
			holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		holder.tv_type.setText(list.get(position).getString("name"));
		// Both branches set the visibility and the colour, because a recycled row may still show
		// the previous row's checked state.
		if (list.get(position).getBoolean("check")) {
			holder.view_check.setVisibility(View.VISIBLE);
			holder.tv_type.setTextColor(resources.getColor(R.color.tab_checked));
		} else {
			// INVISIBLE rather than GONE keeps the mark's space, so the text of checked and
			// unchecked rows lines up.
			holder.view_check.setVisibility(View.INVISIBLE);
			holder.tv_type.setTextColor(resources.getColor(R.color.black));
		}
		return convertView;
	}

}
