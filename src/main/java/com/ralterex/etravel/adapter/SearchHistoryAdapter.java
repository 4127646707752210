/*
 * Shows a list of strings, one search term per row, in the item_search_history layout. A new row
 * keeps its text view in a Holder stored as the view's tag, and a reused row takes it back from
 * there, so getView only swaps the text. The constructor keeps the list it is given, so changes to
 * that list appear after notifyDataSetChanged.
 */
package com.ralterex.etravel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralterex.etravel.R;

import java.util.ArrayList;
import java.util.List;

/***
 * @description 搜索历史 每行一个搜索词
 */
public class SearchHistoryAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<String> list = new ArrayList<String>();
	private Holder holder = null;

	private class Holder {
		private TextView tv_search_history;
	}

	public SearchHistoryAdapter(Context context, List<String> list) {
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
	 * The position doubles as the id, so an id names the same term only while the list order stays
	 * the same.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_search_history, null);
			holder.tv_search_history = (TextView) convertView.findViewById(R.id.tv_search_history);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.tv_search_history.setText(list.get(position));
		return convertView;
	}

}
