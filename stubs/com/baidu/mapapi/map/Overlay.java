// Stand-in for Baidu map SDK's Overlay: the base of what MapView.getOverlays() holds.
package com.baidu.mapapi.map;

public abstract class Overlay {
}
