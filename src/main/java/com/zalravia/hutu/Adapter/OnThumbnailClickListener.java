/*
 * Reports a tapped thumbnail by its row position and its slot within the row.
 */
package com.zalravia.hutu.Adapter;

public interface OnThumbnailClickListener {
	public void OnThumbnailClick(int clickItemIndex, int thumbIndex);
}
