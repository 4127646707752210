package com.ralterex.etravel.util;

/**
 * 推送状态
 */
public class Utils {
	/** Set when a screen was opened from a push message. */
	public static boolean PUSH_OK = false;
	/** Whether the app was already running when the push message was opened. */
	public static boolean IS_OPEN = false;
}
