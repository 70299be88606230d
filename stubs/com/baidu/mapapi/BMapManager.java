// Stand-in for Baidu map SDK's BMapManager: there is no map engine or key check, so init always succeeds.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}

	/**
	 * Never calls the listener in this stub, whereas the map SDK reports a failed key check to
	 * onGetPermissionState.
	 */
	public boolean init(String strKey, MKGeneralListener listener) {
		return true;
	}

	public void destroy() {
	}
}
