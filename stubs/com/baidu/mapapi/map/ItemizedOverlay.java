// Stand-in for Baidu map SDK's ItemizedOverlay: holds marker items; MapView draws them and forwards taps.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<T extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final List<T> mItems = new ArrayList<T>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		mDefaultMarker = defaultMarker;
	}

	public void addItem(T item) {
		if (item != null)
			mItems.add(item);
	}

	public T getItem(int index) {
		return mItems.get(index);
	}

	public int size() {
		return mItems.size();
	}

	Drawable getMarker(int index) {
		Drawable marker = mItems.get(index).getMarker();
		return marker != null ? marker : mDefaultMarker;
	}

	protected boolean onTap(int index) {
		return false;
	}

	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
