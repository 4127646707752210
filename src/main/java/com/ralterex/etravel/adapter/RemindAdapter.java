/*
 * Adapts a list of PathMap notifications into rows with a type label, title, content and unread
 * marker, plus a link that opens InformationWebActivity on expanded system messages. Rows reuse
 * their views through a Holder kept in each view's tag, so each getView call resets the
 * visibilities and line limits it touches.
 */
package com.ralterex.etravel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app1580.util.PathMap;
import com.ralterex.etravel.R;
import com.ralterex.etravel.user.InformationWebActivity;

import java.util.ArrayList;
import java.util.List;

public class RemindAdapter extends BaseAdapter {
	private View v;
	private List<PathMap> list = new ArrayList<PathMap>();
	private Context context;
	private LayoutInflater inflater;

	private Holder holder = null;
	
	public RemindAdapter(Context context, List<PathMap> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) { 
			holder = new Holder();  
			convertView = inflater.inflate(R.layout.myremind_item, null);
			holder.message_list = (LinearLayout) convertView.findViewById(R.id.message_list);
			holder.message_type = (TextView) convertView.findViewById(R.id.message_type);
			holder.message_title = (TextView) convertView.findViewById(R.id.message_title);
			holder.message_content = (TextView) convertView.findViewById(R.id.message_content);
			holder.img_isread = (ImageView) convertView.findViewById(R.id.img_isread);
			holder.message_find = (TextView) convertView.findViewById(R.id.message_find);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();    
		}	
		holder.message_list.setVisibility(View.VISIBLE);
		// Rows with ts_type tj are labelled as special-price notices and always clipped to three
		// lines with no link; any other type is treated as a system message.
		if (list.get(position).getString("ts_type").equals("tj")) {
			holder.message_type.setText("特价通知");// ts_type="tj"
			holder.message_content.setMinLines(3);
			holder.message_content.setMaxLines(3);
			holder.message_find.setVisibility(View.GONE);
		} else {
			holder.message_type.setText("系统消息");
			holder.message_content.setMinLines(3);
			holder.message_content.setMaxLines(3);
			// is_open expands the content to unlimited lines and shows the link; otherwise the row
			// stays clipped to three lines and the link is hidden, which also clears what a
			// recycled expanded row showed.
			if (list.get(position).getBoolean("is_open")) {
				holder.message_content.setMinLines(3);
				holder.message_content.setMaxLines(Integer.MAX_VALUE);
				holder.message_find.setVisibility(View.VISIBLE);
				holder.message_find.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Reads the item at click time and passes its link_web value as the url
						// extra.
						context.startActivity(new Intent(context,InformationWebActivity.class)
							.putExtra("url", list.get(position).getString("link_web")));
					}
				});
			} else {
				holder.message_content.setMinLines(3);
				holder.message_content.setMaxLines(3);
				holder.message_find.setVisibility(View.GONE);
			}
		}

		holder.message_title.setText(list.get(position).getString("ts_title"));
		holder.message_content.setText(list.get(position).getString("ts_content"));
		// A ts_read of 0 shows the unread marker; any other value makes it invisible while keeping
		// its space in the layout.
		if (list.get(position).getInt("ts_read")==0) {
			holder.img_isread.setVisibility(View.VISIBLE);
			holder.img_isread.setImageResource(R.drawable.luntanshoucang_01);
		} else {
			holder.img_isread.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	private class Holder { 
		private LinearLayout  message_list;
		private TextView message_type,message_title,message_content,message_find;
		private ImageView img_isread;
	}
}
