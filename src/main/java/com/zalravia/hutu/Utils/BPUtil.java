/*
 * Makes image captchas. createBitmap picks a new random code of four characters, keeps it in the
 * instance and draws it onto a 120×50 white bitmap with random colours, weight and height, then
 * crosses it with five random lines. getCode returns whatever the most recent createBitmap stored,
 * so it must be read after the bitmap it belongs to has been made.
 */
package com.zalravia.hutu.Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 图片验证码：每次createBitmap生成新的验证码，getCode取当前验证码
 */
public class BPUtil {
	private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
	private static final int WIDTH = 120;
	private static final int HEIGHT = 50;
	private static final int CODE_LENGTH = 4;
	private static final int LINE_COUNT = 5;
	private static BPUtil bpUtil;

	private final Random random = new Random();
	/**
	 * null until createBitmap first runs; replaced on each call.
	 */
	private String code;

	public static BPUtil getInstance() {
		if (bpUtil == null)
			bpUtil = new BPUtil();
		return bpUtil;
	}

	public Bitmap createBitmap() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < CODE_LENGTH; i++) {
			sb.append(CHARS[random.nextInt(CHARS.length)]);
		}
		code = sb.toString();

		Bitmap bp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bp);
		c.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(36);
		for (int i = 0; i < CODE_LENGTH; i++) {
			paint.setColor(randomColor());
			paint.setFakeBoldText(random.nextBoolean());
			// Characters sit 26 px apart starting at x=10 (10, 36, 62, 88); the baseline varies
			// between 32 and 43 inside the 50 px height.
			c.drawText(String.valueOf(code.charAt(i)), 10 + i * 26, 32 + random.nextInt(12), paint);
		}
		paint.setStrokeWidth(2);
		// Lines are drawn after the text, so they cross over the characters.
		for (int i = 0; i < LINE_COUNT; i++) {
			paint.setColor(randomColor());
			c.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH),
					random.nextInt(HEIGHT), paint);
		}
		return bp;
	}

	public String getCode() {
		return code;
	}

	private int randomColor() {
		// Each channel stays below 200, so text and lines always differ clearly from the white
		// background.
		return Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200));
	}
}
