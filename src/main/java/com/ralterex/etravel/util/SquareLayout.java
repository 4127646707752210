/*
 * Makes a LinearLayout square by measuring it with its width spec for both dimensions.
 */
package com.ralterex.etravel.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 正方形布局：高度等于宽度
 */
public class SquareLayout extends LinearLayout {

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passing the width spec as the height spec makes the height follow the width.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
