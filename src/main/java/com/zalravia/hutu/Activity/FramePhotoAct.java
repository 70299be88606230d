/*
 * Surrounds the photo with a border filled by a tiled frame pattern chosen from three drawables.
 */
package com.zalravia.hutu.Activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.zalravia.hutu.R;

/**
 * 加相框
 */
public class FramePhotoAct extends PhotoEffectAct {

	/**
	 * Parallel to the option names; entry 0 is never decoded because option 0 is handled by
	 * PhotoEffectAct.
	 */
	private static final int[] FRAMES = { 0, R.drawable.frame_1, R.drawable.frame_2, R.drawable.frame_3 };

	public FramePhotoAct() {
		super(new String[] { "无相框", "木纹", "格子", "圆点" }, "Hutu_frame.jpg");
	}

	@Override
	protected Bitmap effect(Bitmap bitmap, int i) {
		// 相框图案铺满四周，照片画在中间
		int border = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 16;
		Bitmap framed = Bitmap.createBitmap(bitmap.getWidth() + border * 2,
				bitmap.getHeight() + border * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(framed);
		Paint paint = new Paint();
		paint.setShader(new BitmapShader(BitmapFactory.decodeResource(getResources(), FRAMES[i]),
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		// The pattern fills the whole canvas first, then the photo covers everything except the
		// border.
		canvas.drawPaint(paint);
		canvas.drawBitmap(bitmap, border, border, null);
		return framed;
	}
}
