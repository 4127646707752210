/*
 * Stand-in for the JPush push service (not served by any registry here): the app turns pushes
 * on and off through it; no push is ever received, so there is nothing to turn.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	/**
	 * Both methods do nothing in this stub, whereas JPush's resumePush and stopPush resume and
	 * stop the device's push service.
	 */
	public static void resumePush(Context context) {
	}

	public static void stopPush(Context context) {
	}
}
