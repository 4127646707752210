/*
 * WebView that is always measured with a very large AT_MOST height, so it grows to the full height
 * of its content.
 */
package com.ralterex.etravel.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 嵌在ScrollView中的WebView：按内容高度展开，由外层滚动
 */
public class TestWebView extends WebView {

	public TestWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 fits in the size bits of a MeasureSpec, so it does not spill into
		// the mode bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
