/*
 * Base activity that gives every screen three shared services. configView runs on each onResume,
 * with createStatus still 0 during the first call. Screens launch each other by simple class name
 * inside the Activity package. startLocation obtains one location fix, stores it in
 * TaurenApplication and calls onGetLocation on the main thread. onDestroy unregisters the
 * activity's TNAction runners and responders and stops any pending location request. FragmentBase
 * reuses the static helpers here.
 */
package com.zalravia.hutu.Activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.actionbarsherlock.app.SherlockActivity;
import com.baidu.mapapi.map.LocationData;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.Application.TaurenApplication;

/**
 * 所有界面的基类：按类名启动界面、定位、onResume时刷新界面，销毁时注销响应
 */
public class ActBase extends SherlockActivity {
	protected final String TAG = getClass().getSimpleName();

	/** 0 until the end of the first onResume, then 1. */
	protected int createStatus = 0;

	private LocationListener mLocationListener;

	interface LocationReceiver {
		void onGetLocation(GeoPoint location);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// configView runs before createStatus is set, which lets a subclass tell the first display
		// (0) from a return to the screen (1).
		configView();
		createStatus = 1;
	}

	@Override
	protected void onDestroy() {
		// Drops every runner and responder this activity registered, so posted results do not call
		// into a destroyed screen.
		TNAction.unregister(this);
		stopLocation(this, mLocationListener);
		super.onDestroy();
	}

	/**
	 * 刷新界面，每次onResume时调用
	 */
	protected void configView() {
	}

	/**
	 * 按类名启动com.zalravia.hutu.Activity下的界面
	 */
	public void runActivity(String name, Bundle b) {
		startActivity(makeIntent(this, name, b));
	}

	public void runActivityForResult(String name, Bundle b, int requestCode) {
		startActivityForResult(makeIntent(this, name, b), requestCode);
	}

	static Intent makeIntent(Context context, String name, Bundle b) {
		Intent intent = new Intent();
		// name is a simple class name; for example, "AboutAct" resolves to
		// com.zalravia.hutu.Activity.AboutAct.
		intent.setClassName(context, "com.zalravia.hutu.Activity." + name);
		if (b != null)
			intent.putExtras(b);
		return intent;
	}

	/**
	 * 开始定位，结果在主线程中由onGetLocation返回
	 */
	protected void startLocation() {
		// Cancels the previous request so that at most one listener per screen is pending.
		stopLocation(this, mLocationListener);
		mLocationListener = requestLocation(this, new LocationReceiver() {
			@Override
			public void onGetLocation(GeoPoint location) {
				ActBase.this.onGetLocation(location);
			}
		});
	}

	/**
	 * 定位成功，TaurenApplication.location和locationData已更新
	 */
	public void onGetLocation(GeoPoint location) {
	}

	/**
	 * Takes the last known fix of an enabled provider, else asks each enabled provider for one
	 * update; the first fix is stored in TaurenApplication and handed to the receiver on the main
	 * thread.
	 */
	static LocationListener requestLocation(Context context, final LocationReceiver receiver) {
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		final Handler handler = new Handler(Looper.getMainLooper());
		LocationListener listener = new LocationListener() {
			// Several providers may be asked at once; only the first fix is delivered and later
			// ones are dropped.
			private boolean done = false;

			@Override
			public void onLocationChanged(final Location loc) {
				// Removes this listener from every provider, so the remaining single updates are
				// cancelled too.
				lm.removeUpdates(this);
				if (done)
					return;
				done = true;
				handler.post(new Runnable() {
					@Override
					public void run() {
						LocationData data = new LocationData();
						data.latitude = loc.getLatitude();
						data.longitude = loc.getLongitude();
						data.accuracy = loc.getAccuracy();
						TaurenApplication.locationData = data;
						// GeoPoint takes microdegrees: latitude 39.9 becomes 39900000, truncated
						// toward zero by the int cast.
						TaurenApplication.location = new GeoPoint((int) (loc.getLatitude() * 1E6),
								(int) (loc.getLongitude() * 1E6));
						receiver.onGetLocation(TaurenApplication.location);
					}
				});
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		for (String provider : lm.getProviders(true)) {
			Location last = lm.getLastKnownLocation(provider);
			if (last != null) {
				// Called synchronously here, but the result is still posted, so the receiver
				// always runs later on the main thread and never inside this call.
				listener.onLocationChanged(last);
				return listener;
			}
		}
		// With no enabled provider nothing is requested and the receiver is never called.
		for (String provider : lm.getProviders(true)) {
			lm.requestSingleUpdate(provider, listener, Looper.getMainLooper());
		}
		return listener;
	}

	static void stopLocation(Context context, LocationListener listener) {
		if (listener != null)
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
	}
}
