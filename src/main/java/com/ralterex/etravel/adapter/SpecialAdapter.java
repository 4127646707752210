/*
 * Binds a list of PathMap records to rows of the item_special layout, one row per record in list
 * order. getView inflates a row only when no recycled view is passed in. It caches the row's child
 * views in a Holder stored as the view's tag, then rewrites every visible field from the record,
 * so nothing from a previously shown record survives reuse. The integer trip_or_yd picks the row's
 * look: opacity, price color, and either one status badge or up to two tag badges. trip_title_tag
 * adds a bracketed, usually colored prefix to the title, and trip_img chooses between a bundled
 * drawable and an image loaded through ImageUtil.
 */
package com.ralterex.etravel.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app1580.util.PathMap;
import com.ralterex.etravel.R;
import com.ralterex.etravel.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 特价机票列表数据Adapter
 */
public class SpecialAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private Resources resources;
	/**
	 * Replaced in the constructor by the caller's list itself, so the adapter reads the same list
	 * object the caller holds.
	 */
	private List<PathMap> list = new ArrayList<PathMap>();
	/**
	 * Scratch slot reassigned on every getView call; it only refers to the holder of the row
	 * currently being bound.
	 */
	private Holder holder = null;
	/**
	 * Built once from the tab_checked color and set on each title prefix except for ended records.
	 */
	private ForegroundColorSpan redSpan = null;

	/**
	 * Caches the row's child views so a recycled row does not repeat the findViewById lookups.
	 */
	private class Holder {
		private LinearLayout lin_special;
		private ImageView img_logo;
		private TextView tv_special_title;
		private TextView tv_special_time;
		private TextView tv_special_price;
		private TextView tv_special_dw;
		private TextView tv_special_icon_1;
		private TextView tv_special_icon_2;
		private TextView tv_logo_type_1;
		private TextView tv_logo_type_2;
		private TextView tv_logo_type_3;
	}

	/**
	 * Resources are fetched once here because getView reads several colors on every bind.
	 */
	public SpecialAdapter(Context context, List<PathMap> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
		redSpan = new ForegroundColorSpan(
				resources.getColor(R.color.tab_checked));
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * The id is just the position, so it follows the slot and not the record if the list is
	 * reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new Holder();
			// Inflated with a null parent, so layout_* attributes on the row's root are not
			// applied against the list.
			convertView = inflater.inflate(R.layout.item_special, null);
			holder.lin_special = (LinearLayout) convertView
					.findViewById(R.id.lin_special);
			holder.img_logo = (ImageView) convertView
					.findViewById(R.id.img_logo);
			holder.tv_logo_type_1 = (TextView) convertView
					.findViewById(R.id.tv_logo_type_1);
			holder.tv_logo_type_2 = (TextView) convertView
					.findViewById(R.id.tv_logo_type_2);
			holder.tv_logo_type_3 = (TextView) convertView
					.findViewById(R.id.tv_logo_type_3);
			holder.tv_special_title = (TextView) convertView
					.findViewById(R.id.tv_special_title);
			holder.tv_special_time = (TextView) convertView
					.findViewById(R.id.tv_special_time);
			holder.tv_special_price = (TextView) convertView
					.findViewById(R.id.tv_special_price);
			holder.tv_special_dw = (TextView) convertView
					.findViewById(R.id.tv_special_dw);
			holder.tv_special_icon_1 = (TextView) convertView
					.findViewById(R.id.tv_special_icon_1);
			holder.tv_special_icon_2 = (TextView) convertView
					.findViewById(R.id.tv_special_icon_2);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// trip_or_yd 0 fades the whole row to half opacity, paints price and unit black, and
		// replaces the tag badges with one status badge reading "ended" on a fixed background
		// color.
		if (list.get(position).getInt("trip_or_yd") == 0) {
			holder.tv_special_price
					.setTextColor(resources.getColor(android.R.color.black));
			holder.tv_special_dw
					.setTextColor(resources.getColor(android.R.color.black));
			holder.lin_special.setAlpha(0.5f);
			holder.tv_logo_type_1.setVisibility(View.GONE);
			holder.tv_logo_type_2.setVisibility(View.GONE);
			holder.tv_logo_type_3.setVisibility(View.VISIBLE);
			holder.tv_logo_type_3.setText("已结束");
			holder.tv_logo_type_3.setBackgroundColor(Color.parseColor("#169BD5"));
		} else if (list.get(position).getInt("trip_or_yd") == 2) {
			holder.tv_special_price
					.setTextColor(resources.getColor(android.R.color.black));
			holder.tv_special_dw
					.setTextColor(resources.getColor(android.R.color.black));
			// Alpha is reset to 1 here and in the later branches because a recycled row may still
			// carry the 0.5 from an ended record.
			holder.lin_special.setAlpha(1.0f);
			holder.tv_logo_type_1.setVisibility(View.GONE);
			holder.tv_logo_type_2.setVisibility(View.GONE);
			holder.tv_logo_type_3.setVisibility(View.VISIBLE);
			holder.tv_logo_type_3.setText("即将开始");
			holder.tv_logo_type_3.setBackgroundColor(Color.parseColor("#77C717"));
		} else if (list.get(position).getInt("trip_or_yd") == -1) {
			holder.tv_special_price.setTextColor(resources
					.getColor(R.color.overdue_no));
			holder.tv_special_dw.setTextColor(resources
					.getColor(R.color.overdue_no));
			holder.lin_special.setAlpha(1.0f);
			holder.tv_logo_type_1.setVisibility(View.GONE);
			holder.tv_logo_type_2.setVisibility(View.GONE);
			holder.tv_logo_type_3.setVisibility(View.VISIBLE);
			holder.tv_logo_type_3.setText("即将结束");
			holder.tv_logo_type_3.setBackgroundColor(Color.parseColor("#77C717"));
		} else {
			holder.tv_special_price.setTextColor(resources
					.getColor(R.color.overdue_no));
			holder.tv_special_dw.setTextColor(resources
					.getColor(R.color.overdue_no));
			holder.lin_special.setAlpha(1.0f);
			// Tests whether trip_tag holds anything besides full-width or ASCII commas and edge
			// whitespace; for example " ，, " becomes "" after the replaces and trim, so all three
			// badges are hidden.
			if (!list.get(position).getString("trip_tag").replace("，", "")
					.replace(",", "").trim().equals("")) {
				// Full-width commas are turned into ASCII ones so both separators split alike;
				// "A，B" gives ["A","B"], and split drops trailing empties, so "A," gives just
				// ["A"].
				String[] str = list.get(position).getString("trip_tag")
						.replace("，", ",").split(",");
				// Only the first two items are shown. Case 0 hides badge 2, and case 1 then
				// reveals it, so "A,B,C" shows A and B and drops C, while "A" leaves badge 2
				// hidden; badge 3 is hidden in this branch.
				for (int i = 0; i < str.length; i++) {
					switch (i) {
					case 0:
						holder.tv_logo_type_1.setText(str[0]);
						holder.tv_logo_type_1.setVisibility(View.VISIBLE);
						holder.tv_logo_type_2.setVisibility(View.GONE);
						holder.tv_logo_type_3.setVisibility(View.GONE);
						break;
					case 1:
						holder.tv_logo_type_2.setText(str[1]);
						holder.tv_logo_type_2.setVisibility(View.VISIBLE);
						holder.tv_logo_type_1.setVisibility(View.VISIBLE);
						holder.tv_logo_type_3.setVisibility(View.GONE);
						break;
					default:
						break;
					}
				}
			} else {
				holder.tv_logo_type_1.setVisibility(View.GONE);
				holder.tv_logo_type_2.setVisibility(View.GONE);
				holder.tv_logo_type_3.setVisibility(View.GONE);
			}
		}

		holder.img_logo.setTag(list.get(position).getString("trip_img"));
		// An empty trip_img, or one containing "nophoto", falls back to the bundled icon_7_5
		// drawable; any other value goes to ImageUtil.getImage along with the target view.
		if (list.get(position).getString("trip_img").contains("nophoto")
				|| list.get(position).getString("trip_img").equals("")) {
			holder.img_logo.setImageResource(R.drawable.icon_7_5);
		} else {
			ImageUtil.getImage(list.get(position).getString("trip_img"),
					holder.img_logo);
		}
		 // A non-blank trip_title_tag turns the title into "[tag]title"; tag "hot" with title "X"
		 // gives "[hot]X".
		 if (!list.get(position).getString("trip_title_tag").trim().equals("")) {
			// Ended records get the bracketed prefix without the colored span.
			if (list.get(position).getInt("trip_or_yd") == 0) {
				SpannableStringBuilder builder = new SpannableStringBuilder("["
						+ list.get(position).getString("trip_title_tag") + "]" + list.get(position)
								.getString("trip_title"));
				holder.tv_special_title.setText(builder);
			} else {
				SpannableStringBuilder builder = new SpannableStringBuilder("["
						+ list.get(position).getString("trip_title_tag")
						+ "]" + list.get(position).getString("trip_title"));
				// The span runs from 0 to the tag length plus 2, covering both brackets: tag "hot"
				// gives 0 to 5, exactly "[hot]". EXCLUSIVE_EXCLUSIVE keeps text inserted at either
				// edge from taking the color.
				builder.setSpan(redSpan, 0, list.get(position).getString("trip_title_tag")
						.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_special_title.setText(builder);
			}
		} else {
			// A blank tag shows the plain title, which also replaces any spanned title left on a
			// recycled row.
			holder.tv_special_title.setText(list.get(position).getString("trip_title"));
		}
		// The remaining fields are copied as strings: trip_yd into the time view, price number and
		// unit into separate views, and trip_review and trip_num_read into the two icon counters.
		holder.tv_special_time.setText(list.get(position).getString("trip_yd"));
		holder.tv_special_price.setText(list.get(position).getString("trip_price_sz"));
		holder.tv_special_dw.setText(list.get(position).getString("trip_price_dw"));
		holder.tv_special_icon_1.setText(list.get(position).getString("trip_review"));
		holder.tv_special_icon_2.setText(list.get(position).getString("trip_num_read"));
		return convertView;
	}

}
