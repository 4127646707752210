/*
 * Records where a touch went down, then declines to take over a move that has gone farther
 * sideways than up or down, so that a horizontal swipe reaches the child; every other event is
 * left to ScrollView's own handling.
 */
package com.ralterex.etravel.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 只拦截竖向滑动的ScrollView，横向滑动留给其中的ViewPager
 */
public class FreeScrollView extends ScrollView {
	private float downX, downY;

	public FreeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
			// Returning false leaves the event with the child: for example, a move 30 px across
			// and 10 px down stays with it.
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
