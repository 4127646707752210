/*
 * Makes a four-character image code. createBitmap picks the characters, keeps them as the current
 * code and returns a 120×48 picture of them. getCode then returns that same code to compare with
 * what was typed. getCode is null until createBitmap has run, and each new picture replaces the
 * code.
 */
package com.ralterex.etravel.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 验证码：随机四位字母数字及其图片
 */
public class CheckCode {
	private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
	private static final int WIDTH = 120, HEIGHT = 48, LENGTH = 4;
	private final Random random = new Random();
	private String code;

	/**
	 * Picks a new code and draws it with a few noise lines.
	 */
	public Bitmap createBitmap() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < LENGTH; i++)
			sb.append(CHARS[random.nextInt(CHARS.length)]);
		code = sb.toString();
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(32);
		for (int i = 0; i < LENGTH; i++) {
			paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
			// Characters sit 27 px apart from x = 10, so the fourth starts at 91. The baseline
			// varies between 34 and 41, and colour channels below 150 keep the text dark on white.
			canvas.drawText(String.valueOf(code.charAt(i)), 10 + i * 27, 34 + random.nextInt(8), paint);
		}
		for (int i = 0; i < 3; i++) {
			paint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
			canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
		}
		return bitmap;
	}

	public String getCode() {
		return code;
	}
}
