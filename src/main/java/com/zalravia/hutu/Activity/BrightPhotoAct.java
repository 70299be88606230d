/*
 * Offers darker, brighter and higher-contrast versions of the photo by running
 * BrightContrastFilter with per-option factors.
 */
package com.zalravia.hutu.Activity;

import android.graphics.Bitmap;

import com.zalravia.hutu.filter.BrightContrastFilter;
import com.zalravia.hutu.filter.Image;

/**
 * 调整亮度
 */
public class BrightPhotoAct extends PhotoEffectAct {

	/**
	 * Indexed by option: option 2 ("调亮") uses brightness 0.2 and contrast 0. Index 0 is never used
	 * because PhotoEffectAct shows the original itself.
	 */
	private static final float[] BRIGHTNESS = { 0, -0.2f, 0.2f, 0 };
	private static final float[] CONTRAST = { 0, 0, 0, 0.3f };

	public BrightPhotoAct() {
		super(new String[] { "原图", "调暗", "调亮", "对比" }, "Hutu_light.jpg");
	}

	@Override
	protected Bitmap effect(Bitmap bitmap, int i) {
		BrightContrastFilter filter = new BrightContrastFilter();
		filter.BrightnessFactor = BRIGHTNESS[i];
		filter.ContrastFactor = CONTRAST[i];
		return filter.process(new Image(bitmap)).getImage();
	}
}
