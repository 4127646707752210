/*
 * Gives every screen the same private preferences file named etravel, so values written by one
 * screen are read back by another.
 */
package com.ralterex.etravel.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 公共方法
 */
public class Common {

	/**
	 * The app's one preferences file: the login (_USER_ID, _USER_NAME, _USER_TOKEN), the search
	 * history and the other values that the screens share.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("etravel", Context.MODE_PRIVATE);
	}
}
