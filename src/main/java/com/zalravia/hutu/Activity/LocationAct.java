/*
 * Lets the user pick an address for the caller. On open, and on each tap of the auto button, it
 * starts a location fix and turns the fix into a city, district and street string through a Baidu
 * reverse geocode. That string fills both the auto label and the edit field. Each resolved address
 * is appended to a history kept as a JSON string array in the LocationAddress preferences; the
 * history loaded at fix time feeds the list, and tapping a row copies it into the edit field. The
 * confirm button returns the edited text to the caller as the "address" extra.
 */
package com.zalravia.hutu.Activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.alibaba.fastjson.JSON;
import com.baidu.android.common.logging.Log;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.mobstat.StatService;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.Adapter.LocationAddressAdapter;
import com.zalravia.hutu.Application.TaurenApplication;
import com.zalravia.hutu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 位置设置
 */
public class LocationAct extends ActBase implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = "LocationAct";
	private ImageView locationAuto;
	private ImageView locationConfirm;
	private EditText locationHand;
	private ProgressDialog mProgress;
	/**
	 * Last reverse-geocoded address; it stays null until the first successful onGetAddrResult, and
	 * the location_confirm button does nothing while it is null.
	 */
	private String address = null;
	private String handAddress = null;
	/**
	 * Fix coordinates in microdegrees (E6), copied from TaurenApplication.location in
	 * onGetLocation.
	 */
	private long latitude = 0;
	private long longitude = 0;
	private LocationAddressAdapter adapter;
	private ListView listView;
	private TextView locationAutoText;
	
	// 百度地图的API
	MKSearch mSearch = null;
	private static final String ADDRESS_LIST_KEY = "locationAddressList";
	/**
	 * History as read in the last onGetLocation; row clicks index into it, and it is null until
	 * the first fix arrives.
	 */
	private List<String> list = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location);
		findViewById(R.id.tp_image).setOnClickListener(this);
		findViewById(R.id.tp_confirm).setOnClickListener(this);
		mProgress = UiUtils.progressDialog(this, R.string.progress_location);
		locationAuto = (ImageView) findViewById(R.id.location_automatic);
		locationConfirm = (ImageView) findViewById(R.id.location_confirm);
		locationHand = (EditText) findViewById(R.id.location_hand);
		locationAutoText = (TextView) findViewById(R.id.location_automatic_text);
		locationConfirm.setOnClickListener(this);
		locationAuto.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.location_list_view);
		adapter = new LocationAddressAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Starts the first fix as soon as the views are wired, so the progress dialog shows
		// immediately on open.
		location();
	}

	@Override
	public void onGetLocation(GeoPoint location) {
		super.onGetLocation(location);
		mProgress.dismiss();
		// The history is read before this fix's address is resolved, so the address added by this
		// fix shows in the list only after the next fix.
		list = getAddressList();
		if (list != null) {
			adapter.update(list);
			adapter.notifyDataSetChanged();
		}
		// Coordinates and the geocode request both use TaurenApplication.location, not the
		// location argument.
		latitude = TaurenApplication.location.getLatitudeE6();
		longitude = TaurenApplication.location.getLongitudeE6();
		mSearch.reverseGeocode(TaurenApplication.location);
	}


	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tp_image:
			finish();
			break;
		case R.id.tp_confirm:
			// 返回手动输入的地址
			handAddress = locationHand.getText().toString().trim();
			Bundle bundle = new Bundle();
			if (!TextUtils.isEmpty(handAddress)) {
				bundle.putSerializable("address", handAddress);
			} 
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.location_confirm:
			// 尚未解析出当前地址
			if (address == null) {
				break;
			}
			// Compared with the trimmed field text, so pressing again with the same value shows a
			// toast instead of rewriting the field.
			if (address.equals(locationHand.getText().toString().trim())) {

				Toast.makeText(getApplicationContext(), "现在已是当前位置",
						Toast.LENGTH_SHORT).show();
			} else {
				locationHand.setText(address);
			}
			break;
		case R.id.location_automatic:
			location();
			break;
		default:
			break;

		}
	}

	/**
	 * Shows the progress dialog, starts a fix, and replaces mSearch with a fresh search bound to a
	 * new listener; the dialog is dismissed in onGetLocation or onGetAddrResult.
	 */
	private void location() {

		mProgress.show();
		startLocation();
		// 初始化地图检索; the earlier search and its listener go
		if (mSearch != null)
			mSearch.destroy();
		mSearch = new MKSearch();
		// Only onGetAddrResult acts; the other callbacks stay empty because the only search this
		// code issues is reverseGeocode.
		mSearch.init(TaurenApplication.mBMapManager, new MKSearchListener() {

			// 根据经纬度获取地址
			@SuppressLint("DefaultLocale")
			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				mProgress.dismiss();
				// Any nonzero error code is shown as a number and leaves address, the label and
				// the field unchanged.
				if (error != 0) {
					Toast.makeText(getApplicationContext(), String.format("错误号：%d", error),
							Toast.LENGTH_LONG).show();

				} else {
					// 这里有地址的所有信息，只取市、区、街道
					address = new StringBuilder().append(
							res.addressComponents.city)
							.append(res.addressComponents.district)
							.append(res.addressComponents.street).toString();
					Log.v(TAG, "res=" + res.toString());
					locationAutoText.setText(address);
					locationHand.setText(address);
					// Saved to history, but the on-screen list is not refreshed here.
					addAddress(address);
				}

			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {

			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {

			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {

			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {

			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {

			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int iError) {

			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {

			}

		});
	}

	/**
	 * Moves address to the end of the stored history: an equal entry is removed first, so one copy
	 * is kept and the newest is last. commit writes synchronously.
	 */
	private void addAddress(String address) {
		SharedPreferences sp = getSharedPreferences("LocationAddress",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		List<String> list = getAddressList();
		// 判断历史位置列表中有没有相同的，有就先清除
		for (String addr : list) {
			if (addr.equals(address)) {
				// The break right after remove matters: continuing the for-each over the changed
				// ArrayList would throw ConcurrentModificationException.
				list.remove(addr);
				break;
			}
		}
		list.add(address);
		editor.putString(ADDRESS_LIST_KEY, JSON.toJSONString(list));
		editor.commit();
	}

	/**
	 * Returns the stored history as a list that is empty when nothing is stored; duplicates are
	 * removed, keeping the first occurrence of each.
	 */
	private List<String> getAddressList() {
		SharedPreferences sp = getSharedPreferences("LocationAddress",
				MODE_PRIVATE);
		List<String> list = new ArrayList<String>();
		String json = sp.getString(ADDRESS_LIST_KEY, "");
		if (!TextUtils.isEmpty(json)) {
			list = JSON.parseArray(json, String.class);
			// 检索到的集合可能有重复，所以先过滤一下
			for (int i = 0; i < list.size(); i++) {
				for (int j = i + 1; j < list.size(); j++) {
					if (list.get(i).equals(list.get(j))) {
						// j-- makes the loop recheck the same index, which now holds the next
						// element: ["A","B","A","A"] drops index 2, rechecks index 2, drops it
						// again and leaves ["A","B"].
						list.remove(j);
						j--;
					}
				}
			}
			return list;
		} else {
			return list;
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		// Returns true for every item, so no menu selection is passed on.
		return true;
	}

	@Override
	protected void onDestroy() {
		// Releases the search created by the last call to location().
		if (mSearch != null)
			mSearch.destroy();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row id is cast to an index into list, the history loaded at the last fix.
		locationHand.setText(list.get((int) id));
	}
}
