// Stand-in for Baidu map SDK's MKAddrInfo: the answer of MKSearch.reverseGeocode.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKAddrInfo {
	public GeoPoint geoPt;
	public String strAddr;
	public MKGeocoderAddressComponent addressComponents = new MKGeocoderAddressComponent();

	@Override
	public String toString() {
		return strAddr + " (" + geoPt.getLatitudeE6() + ", " + geoPt.getLongitudeE6() + ")";
	}
}
