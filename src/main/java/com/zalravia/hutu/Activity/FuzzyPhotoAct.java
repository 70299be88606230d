/*
 * Blurs the photo with GaussianBlurFilter at light, medium or heavy strength.
 */
package com.zalravia.hutu.Activity;

import android.graphics.Bitmap;

import com.zalravia.hutu.filter.GaussianBlurFilter;
import com.zalravia.hutu.filter.Image;

/**
 * 模糊图片
 */
public class FuzzyPhotoAct extends PhotoEffectAct {

	/**
	 * Sigma per option; a larger value gives a stronger blur, and index 0 is never applied.
	 */
	private static final float[] SIGMAS = { 0, 2, 4, 8 };

	public FuzzyPhotoAct() {
		super(new String[] { "原图", "轻度", "中度", "重度" }, "Hutu_fuzzy.jpg");
	}

	@Override
	protected Bitmap effect(Bitmap bitmap, int i) {
		GaussianBlurFilter filter = new GaussianBlurFilter();
		filter.Sigma = SIGMAS[i];
		return filter.process(new Image(bitmap)).getImage();
	}
}
