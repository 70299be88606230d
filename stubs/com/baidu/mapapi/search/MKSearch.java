// Stand-in for Baidu map SDK's MKSearch: only reverse geocoding, answered on the main thread with an
// address made up from the point itself (the nearest of a few big cities, then a district and a street
// numbered from the point's coordinates), so one point always gives one address.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKSearch {
	private static final String[] CITIES = { "北京市", "上海市", "广州市", "深圳市", "成都市", "杭州市", "武汉市", "西安市" };
	private static final int[][] CITY_POINTS = { { 39915000, 116404000 }, { 31230000, 121473000 }, { 23129000, 113264000 },
			{ 22543000, 114057000 }, { 30659000, 104065000 }, { 30274000, 120155000 }, { 30593000, 114305000 }, { 34341000, 108940000 } };
	private static final String[] DISTRICTS = { "东城区", "西城区", "南区", "北区", "新区", "高新区" };
	private static final String[] STREETS = { "人民路", "解放路", "中山路", "建设路", "和平路", "长安街", "文化路", "青年路" };
	private MKSearchListener mListener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return true;
	}

	public int reverseGeocode(GeoPoint point) {
		final MKAddrInfo info = new MKAddrInfo();
		int lat = point.getLatitudeE6(), lon = point.getLongitudeE6(), nearest = 0;
		for (int i = 1; i < CITIES.length; i++) {
			if (Math.hypot(lat - CITY_POINTS[i][0], lon - CITY_POINTS[i][1]) < Math.hypot(lat - CITY_POINTS[nearest][0], lon - CITY_POINTS[nearest][1]))
				nearest = i;
		}
		info.geoPt = point;
		info.addressComponents.city = CITIES[nearest];
		info.addressComponents.district = DISTRICTS[Math.abs(lat / 10000 + lon / 10000) % DISTRICTS.length];
		info.addressComponents.street = STREETS[Math.abs(lat / 1000 + lon / 1000) % STREETS.length] + (Math.abs(lat + lon) % 300 + 1) + "号";
		info.strAddr = info.addressComponents.city + info.addressComponents.district + info.addressComponents.street;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.onGetAddrResult(info, 0);
			}
		});
		return 0;
	}

	/** Drops the listener: an answer still on its way reaches no one. */
	public void destroy() {
		mListener = null;
	}
}
