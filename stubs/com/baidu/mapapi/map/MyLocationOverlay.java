// Stand-in for Baidu map SDK's MyLocationOverlay: MapView shows its marker at the given fix.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

public class MyLocationOverlay extends Overlay {
	LocationData mData;
	Drawable mMarker;

	public MyLocationOverlay(MapView mapView) {
	}

	/**
	 * Only the position is shown here and accuracy is never drawn, though the map SDK circles the
	 * location by it.
	 */
	public void setData(LocationData data) {
		mData = data;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}
}
