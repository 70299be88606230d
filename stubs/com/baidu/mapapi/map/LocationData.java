// Stand-in for Baidu map SDK's LocationData: the fix a MyLocationOverlay shows (degrees, metres).
package com.baidu.mapapi.map;

public class LocationData {
	public double latitude;
	public double longitude;
	public float accuracy;
}
