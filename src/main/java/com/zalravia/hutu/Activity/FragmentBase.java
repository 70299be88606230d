/*
 * Gives fragments the same services as ActBase: configView on each resume with createStatus 0 on
 * the first call, launching screens by class name, and one-shot location. It does this by
 * delegating to ActBase's static helpers with the host activity as context. onDestroy unregisters
 * the fragment's actions and stops location.
 */
package com.zalravia.hutu.Activity;

import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zalravia.hutu.Action.TNAction;

/**
 * 所有Fragment的基类，与ActBase相同：按类名启动界面、定位、onResume时刷新界面，销毁时注销响应
 */
public class FragmentBase extends Fragment {
	protected final String TAG = getClass().getSimpleName();

	/** 0 until the end of the first onResume, then 1. */
	protected int createStatus = 0;

	private LocationListener mLocationListener;

	@Override
	public void onResume() {
		super.onResume();
		configView();
		createStatus = 1;
	}

	@Override
	public void onDestroy() {
		// Unregisters by fragment identity, so only targets registered with this fragment are
		// removed.
		TNAction.unregister(this);
		ActBase.stopLocation(getActivity(), mLocationListener);
		super.onDestroy();
	}

	/**
	 * 刷新界面，每次onResume时调用
	 */
	protected void configView() {
	}

	public void runActivity(String name, Bundle b) {
		startActivity(ActBase.makeIntent(getActivity(), name, b));
	}

	public void runActivityForResult(String name, Bundle b, int requestCode) {
		startActivityForResult(ActBase.makeIntent(getActivity(), name, b), requestCode);
	}

	/**
	 * 开始定位，结果在主线程中由onGetLocation返回
	 */
	protected void startLocation() {
		ActBase.stopLocation(getActivity(), mLocationListener);
		// Uses getActivity() as the context, so the fragment must be attached when this is called.
		mLocationListener = ActBase.requestLocation(getActivity(), new ActBase.LocationReceiver() {
			@Override
			public void onGetLocation(GeoPoint location) {
				FragmentBase.this.onGetLocation(location);
			}
		});
	}

	/**
	 * 定位成功，TaurenApplication.location和locationData已更新
	 */
	public void onGetLocation(GeoPoint location) {
	}
}
