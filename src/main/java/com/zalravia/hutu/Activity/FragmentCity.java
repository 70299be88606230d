/*
 * Shows a map of nearby users once the user is logged in, and lets them report a position and load
 * the users around it. onCreate reads city points from the assets file latlon.txt, and
 * onCreateView draws them as a tappable overlay. configView starts locating on the first logged-in
 * display. A location fix passes through onGetLocation to a reverse geocode, whose result opens a
 * confirmation dialog; confirming reports the position and queries a box around it, and
 * respondQueryNearby draws the users returned. Tapping a city point instead fills latitude and
 * longitude from that point and opens the same dialog.
 */
package com.zalravia.hutu.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.Application.TaurenApplication;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenUser;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.FileUtils;
import com.zalravia.hutu.Utils.JsonUtils;
import com.zalravia.hutu.mapUtils.MyItemizedOverlay;
import com.zalravia.hutu.mapUtils.MyOverlayItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCity extends FragmentBase implements AdapterView.OnItemClickListener, View.OnClickListener{
	
	private View					rootView			;
	private LinearLayout			city_login_layout	;//设置提示信息
	private Button					city_login			;

	private View					popView				;
	private MapView					mapView				;
	private Drawable                marker				;
	private ProgressDialog			mProgress			;
	private ProgressDialog			nProgress			;
	/**
	 * Parsed contents of latlon.txt; its "latitude" and "longitude" arrays are read as parallel
	 * lists, where entry i of each gives one city point in E6 units.
	 */
	private JSONObject				cityJson			;
	private JSONArray				latArray			;
	private JSONArray				lonArray			;

	MKSearch						mSearch				= null										; // 搜索模块
	
	private String			        address				= null										;
	/**
	 * Position sent when the dialog is confirmed, in E6 units (degrees times one million). It is
	 * set either from the fix in onGetLocation or from a tapped city in MyItemOverlay.onTap, and
	 * stays 0 until one of them runs.
	 */
	private long					latitude			= 0L										;
	private long					longitude			= 0L										;
	/**
	 * Start value passed to QueryNearby; nothing in this class changes it, so every query starts
	 * from the same value.
	 */
	long							mFromValue			= 9999999999999L							;
	
	Vector<TaurenUser> users;
	List<MyOverlayItem> myOverlayItems;
	
	private TaurenSettings settings;
	/**
	 * Becomes 1 after the first logged-in configView, so location() runs once per fragment;
	 * onDestroy puts it back to 0.
	 */
	private int firstCreate = 0;

	public static FragmentCity newInstance(String param1) {
		FragmentCity fragment = new FragmentCity();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Responders are named by string, and the strings match the public respond methods further
		// down.
		TNAction.regResponder(ActionType.ReportLbs, this, "respondReportLbs");
		TNAction.regResponder(ActionType.QueryNearby, this, "respondQueryNearby");
		this.cityJson = JsonUtils.stringToJsonObject(FileUtils.readAssetsFileString(getActivity(), "latlon.txt"));
		this.latArray = (JSONArray)JsonUtils.getFromJSON(cityJson, "latitude");
		this.lonArray = (JSONArray)JsonUtils.getFromJSON(cityJson, "longitude");
	}
		

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// savedInstanceState表示以前的任何动作记录
		Log.d(TAG,"onCreateView");
		settings = TaurenSettings.getInstance();
		rootView = inflater.inflate(R.layout.city,container,false);
		this.city_login_layout = (LinearLayout) rootView.findViewById(R.id.city_login_layout);
		this.city_login = (Button) rootView.findViewById(R.id.city_login);
		this.city_login.setOnClickListener(this);
		
		this.popView	= inflater.inflate(R.layout.map_pop, null);
		marker = this.getResources().getDrawable(R.drawable.lvbiao);
		mapView = (MapView)rootView.findViewById(R.id.mapview);
		//设置缩放级别
		mapView.getController().setZoom(15);
		// 开启地图的点击功能
		mapView.getController().enableClick(true);
		mProgress = UiUtils.progressDialog(getActivity(), R.string.progress_location);
		nProgress = UiUtils.progressDialog(getActivity(), R.string.progress_users);

		this.itemOverlay();

		return this.rootView;
	}

	private void itemOverlay() {
		MyItemOverlay itemOverlay = new MyItemOverlay(this.getResources().getDrawable(R.drawable.round), this.mapView);
		// The loop is bounded by latArray only, so lonArray must hold at least as many entries;
		// each pair of integers becomes a GeoPoint in E6 units.
		for (int i=0; i < this.latArray.length(); i++) {
			OverlayItem overlayItem = null;
			try {
				overlayItem = new OverlayItem(new GeoPoint(this.latArray.getInt(i), this.lonArray.getInt(i)), null, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			itemOverlay.addItem(overlayItem);
		}
		this.mapView.getOverlays().add(itemOverlay);
		this.mapView.refresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.city_login:
				this.runActivity("LoginAct", null);
				break;
		}
	}

	/**
	 * Shows the location progress, starts locating through FragmentBase and then builds the search
	 * object. onGetLocation calls mSearch.reverseGeocode, so mSearch must be set by the time the
	 * first fix is delivered.
	 */
	private void location() {
		mProgress.show();
		startLocation();
		mSearch = new MKSearch();
		mSearch.init(TaurenApplication.mBMapManager, new MKSearchListener() {
			
			@SuppressLint("DefaultLocale") @Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				mProgress.dismiss();
				// A non-zero error code only produces a toast showing the code; the dialog appears
				// only after a successful reverse geocode.
				if (error != 0) {
					String dStr = "错误号：" + error;
					Toast.makeText(getActivity(), dStr, Toast.LENGTH_LONG).show();
				}else{
					// Keeps the street address for the ReportLbs call made when the dialog is
					// confirmed.
					address = res.strAddr;
		        	mapView.getController().setCenter(res.geoPt);
		        	showAddressDialog("查看同城页面将获取你的位置信息，位置信息会被保留直至下次位置更新，上传位置信息后会获取附近更多美女、帅哥");
		        }
			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,int error) {}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,int error) {}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,int error) {}

			@Override
			public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {}

			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {}
		});
	}

	private void showAddressDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reports the stored position first, then queries users within 500000 E6 units
				// (half a degree) on each side. For latitude 39900000 the range is 39400000 to
				// 40400000, and longitude is treated the same way. The last two arguments are
				// mFromValue and 100000.
				TNAction.runActionAsync(ActionType.ReportLbs, settings.clientToken, settings.accessToken, latitude, longitude, address);
				nProgress.show();
				TNAction.runActionAsync(ActionType.QueryNearby, settings.clientToken, settings.accessToken,
						latitude-500000, latitude+500000, longitude-500000, longitude+500000, mFromValue, 100000);
			}
		});
		// Cancelling only closes the dialog; nothing is reported or queried.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void configView() {
		super.configView();
		// Logged-out users see only the login prompt; the map is hidden and no locating starts.
		if (!settings.isLogined()) {
			this.city_login_layout.setVisibility(View.VISIBLE);
			this.mapView.setVisibility(View.GONE);
		} else {
			this.city_login_layout.setVisibility(View.GONE);
			this.mapView.setVisibility(View.VISIBLE);
			if (firstCreate == 0) {
				firstCreate = 1;
				location();
			}
		}
	}
	
	@Override
	public void onGetLocation(GeoPoint location) {
		super.onGetLocation(location);
		mProgress.dismiss();
		// The coordinates come from TaurenApplication.location rather than from the location
		// argument, and are stored in E6 units for the dialog's report and query.
		latitude = TaurenApplication.location.getLatitudeE6();
		longitude = TaurenApplication.location.getLongitudeE6();
		// The result arrives in onGetAddrResult, which shows the confirmation dialog.
		mSearch.reverseGeocode(TaurenApplication.location);
		
		// Each fix adds a new own-location overlay, built from TaurenApplication.locationData with
		// the location icon.
		MyLocationOverlay myLocationOverlay = new MyLocationOverlay(this.mapView);
		
		myLocationOverlay.setData(TaurenApplication.locationData);
		//设置定位图标
		myLocationOverlay.setMarker(this.getResources().getDrawable(R.drawable.location));
		//添加定位图层
		this.mapView.getOverlays().add(myLocationOverlay);
	
	
		this.mapView.refresh();
		this.mapView.getController().setCenter(location);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Reset so that a recreated fragment locates again; mSearch is non-null only once
		// location() has run.
		firstCreate = 0;
		if (mSearch != null)
			mSearch.destroy();
		mapView.destroy();
	}
	
	
	/*---------------------------------------------
	 * Respond
	 *------------------------------------------- */
	public void respondReportLbs(TNAction aAction){
		HandleError.handleError(aAction, getActivity());
	}
	
	/**
	 * Hides the user progress whatever the outcome. On success, users are read from
	 * TaurenDataUtils ordered by createTime2.
	 */
	public void respondQueryNearby(TNAction aAction){
		nProgress.dismiss();
	    if (!HandleError.handleError(aAction, getActivity())) {
	    	users = TaurenDataUtils.getUsers("createTime2");
	    	// Removes the signed-in user's own entry. Only the first match is removed, and the
	    	// loop breaks right after so it does not keep iterating over the changed Vector.
	    	for (TaurenUser taurenUser : users) {
	    		if (taurenUser.userId == TaurenSettings.getInstance().userId) {
	    			users.remove(taurenUser);
	    			break;
	    		}
			}
	        // When no other users remain, nothing is added to the map.
	        if(users.size()>0){
	        	myOverlayItems = new ArrayList<MyOverlayItem>();
	        	for(int i=0;i<users.size();i++){
	        		myOverlayItems.add(new MyOverlayItem(users.get(i)));
	        	}
	        	MyItemizedOverlay itemizedOverlay = new MyItemizedOverlay(marker, mapView, getActivity(), popView);
	        	itemizedOverlay.setOnClickedListener(new MyItemizedOverlay.OnClickedListener() {
				
				@Override
				public void OnClicked(long id) {
					Bundle b = new Bundle();
					b.putLong("userId", id);
					Intent i = new Intent(getActivity(), UserIssuePicAct.class);
					i.putExtras(b);
					getActivity().startActivity(i);
				}
			});
	        	itemizedOverlay.addItems(myOverlayItems);
	    		mapView.getOverlays().add(itemizedOverlay);
	    		mapView.refresh();
	        }
	    }else {
	    	Toast.makeText(getActivity(), "获取附近用户失败！", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Overlay of the fixed city points built by itemOverlay; tapping one offers a simulated
	 * position in that city.
	 */
	private class MyItemOverlay extends ItemizedOverlay<OverlayItem>{

		public MyItemOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}
		
		/**
		 * Takes the tapped city's point and shifts latitude by 3745 and longitude by 8775 E6
		 * units, so a city at 30000000, 120000000 gives 30003745, 120008775. It then centers the
		 * map and opens the dialog, whose confirm button reports and queries around that point.
		 */
		@Override
		protected boolean onTap(int index) {
			OverlayItem overlayItem = getItem(index);
			latitude = overlayItem.getPoint().getLatitudeE6();
			latitude += 3745;
			longitude = overlayItem.getPoint().getLongitudeE6();
			longitude += 8775;
			mapView.getController().setCenter(overlayItem.getPoint());
			showAddressDialog("模拟您的位置信息到该城市，获取该城市附近更多的美女、帅哥");
			return super.onTap(index);
		}
		
	}

}
