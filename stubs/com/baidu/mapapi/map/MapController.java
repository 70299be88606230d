// Stand-in for Baidu map SDK's MapController: zoom, centre and click switch of a MapView.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setZoom(int zoom) {
		// Any zoom level is stored here; the map SDK keeps zoom within its supported range.
		mMapView.mZoom = zoom;
		mMapView.requestLayout();
	}

	public void enableClick(boolean enable) {
		mMapView.mClickEnabled = enable;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.requestLayout();
	}
}
