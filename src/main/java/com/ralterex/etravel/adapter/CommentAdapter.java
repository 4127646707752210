/*
 * Adapts a list of PathMap comments into rows that show the commenter's name, a relative post
 * time, the comment text and a round avatar. Views are reused through a Holder stored in each
 * row's tag. getInterval turns the time string into a short relative label and falls back to the
 * formatted date for older or future times.
 */
package com.ralterex.etravel.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app1580.util.PathMap;
import com.ralterex.etravel.R;
import com.ralterex.etravel.util.ImageUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentAdapter extends BaseAdapter {
	private List<PathMap> list = new ArrayList<PathMap>();
	private Context context;
	private LayoutInflater inflater;

	private Holder holder = null;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-mm-dd HH:mm:ss");
	private HeadClick headClick;
	
	public void setHeadClick(HeadClick headClick){
		this.headClick= headClick;
	}

	/**
	 * Keeps the caller's list reference rather than copying it.
	 */
	public CommentAdapter(Context context, List<PathMap> list) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) { 
			holder = new Holder();  
			convertView = inflater.inflate(R.layout.item_comment, null);
			holder.img_head = (ImageView) convertView.findViewById(R.id.img_head);
			holder.tv_comment_user = (TextView) convertView.findViewById(R.id.tv_comment_user);
			holder.tv_comment_time = (TextView) convertView.findViewById(R.id.tv_comment_time);
			holder.tv_comment_content = (TextView) convertView.findViewById(R.id.tv_comment_content);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();    
		}	
		
		holder.tv_comment_user.setText(list.get(position).getString("name"));
		holder.tv_comment_time.setText(getInterval(list.get(position).getString("time")));
		holder.tv_comment_content.setText(list.get(position).getString("re_content"));
		// An empty URL or one containing nophoto shows the bundled icon made round; otherwise the
		// URL is tagged on the view and the round-image cache loads it into that view.
		if (list.get(position).getString("img").contains("nophoto")|| list.get(position).getString("img").equals("")) {
			holder.img_head.setImageBitmap(ImageUtil.toRoundBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_7_5)));
		} else {
			holder.img_head.setTag(list.get(position).getString("img"));
			ImageUtil.IMAGE_SD_CACHE_ROUND.get(list.get(position).getString("img"), holder.img_head);
		}
		return convertView;
	}

	private class Holder { 
		private ImageView img_head;
		private TextView tv_comment_user,tv_comment_time,tv_comment_content;

	}
	/**
	 * Parses createtime as yyyy-MM-dd HH:mm:ss and picks a label from its age in milliseconds.
	 * Under 10 seconds gives 刚刚. Hours are checked before minutes and seconds, so 90,000 ms gives
	 * 1分钟前, 30,000 ms gives 30秒前 and 3 hours gives 3小时前. An age of 24 hours or more, or a time in
	 * the future, falls through to the date reformatted without seconds.
	 */
	private String getInterval(String createtime){
		SimpleDateFormat sd = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" );
        ParsePosition pos = new ParsePosition(0); 
		Date d1 = sd.parse(createtime, pos); 
		long diff = new Date().getTime() - d1.getTime();
		String interval = "";
		if (diff / 1000 < 10 && diff / 1000 >= 0 ) { 
			interval = "刚刚";
		} else if (diff / (60 * 60 * 1000) < 24 && diff / (60 * 60 * 1000) > 0) { 
			int hour = (int) (diff / (60 * 60 * 1000));
			interval = hour + "小时前";
		} else if (diff / (60 * 1000) < 60 && diff / (60 * 1000) > 0) { 
            // diff is under an hour here, so the modulo leaves it unchanged and the result is just
            // the whole minutes.
            int minute = (int) (diff % (60 * 60 * 1000) / (60 * 1000));    
            interval = minute + "分钟前";
		} else if (diff / 1000 < 60 && diff / 1000 > 0) { 
            int second = (int) (diff % (60 * 1000) / 1000);    
            interval = second + "秒前";
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat ( "yyyy-MM-dd HH:mm" );
	        ParsePosition pos1 = new ParsePosition(0); 
			Date d2 = sdf.parse(createtime, pos1); 
			interval = sdf.format(d2);
		}
		return interval;
	}
	
	public interface HeadClick{
		void onclick(int position,int action);
	}
}
