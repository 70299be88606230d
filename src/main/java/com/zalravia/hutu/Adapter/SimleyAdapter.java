/*
 * Supplies the smiley panel. Each cell is an ImageView showing SmileyParser.mSmileyResIds at that
 * position, and getItem returns the matching text from SmileyParser.mSmileyTexts.
 */
package com.zalravia.hutu.Adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalravia.hutu.Utils.SmileyParser;

/**
 * 表情面板，顺序与 SmileyParser.mSmileyTexts 一致
 */
public class SimleyAdapter extends BaseAdapter {
	Activity mAct;

	public SimleyAdapter(Activity act) {
		mAct = act;
	}

	@Override
	public int getCount() {
		// The count comes from the image array, so mSmileyTexts needs at least as many entries or
		// getItem throws.
		return SmileyParser.mSmileyResIds.length;
	}

	@Override
	public Object getItem(int position) {
		return SmileyParser.mSmileyTexts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled cell; the cast assumes the grid only recycles views made here.
		ImageView image = (ImageView) convertView;
		if (image == null) {
			image = new ImageView(mAct);
			// Cells are 40dp square, which is 80 pixels on a density-2 screen.
			int size = (int) (40 * mAct.getResources().getDisplayMetrics().density);
			image.setLayoutParams(new AbsListView.LayoutParams(size, size));
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		image.setImageResource(SmileyParser.mSmileyResIds[position]);
		return image;
	}
}
