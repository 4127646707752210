/*
 * Fills the width it is given and sets its height from the drawable's aspect ratio.
 */
package com.ralterex.etravel.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 按图片宽高比调整高度的ImageView：占满宽度
 */
public class ResizableImageView extends ImageView {

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// Without a drawable, or with no intrinsic width, normal measuring applies, which also
		// avoids a division by zero.
		if (d != null && d.getIntrinsicWidth() > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// A 400×300 drawable in a view 1080 px wide gives a height of 1080 × 300 / 400 = 810.
			setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
