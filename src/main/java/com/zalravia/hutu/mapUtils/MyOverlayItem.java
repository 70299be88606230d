/*
 * Map marker backed by a TaurenUser, exposing that user's position, nickname, avatar URL and id to
 * the overlay that shows the popup.
 */
package com.zalravia.hutu.mapUtils;

import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zalravia.hutu.Data.TaurenUser;

public class MyOverlayItem extends OverlayItem {

	/**
	 * Set only by the user-based constructor and read by every accessor below.
	 */
	private TaurenUser mUser;

	@Override
	public String getSnippet() {
		return super.getSnippet();
	}

	@Override
	public String getTitle() {
		return super.getTitle();
	}

	@Override
	public void setMarker(Drawable marker) {
		super.setMarker(marker);
	}

	public MyOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	public MyOverlayItem(TaurenUser user) {
		// Title and snippet are left null, and display data comes from the user through the
		// accessors instead.
		super(user.getGeopoint(),null,null);
		mUser = user;
	}

	/**
	 * The point is read from the user on each call instead of being taken from the value passed to
	 * super.
	 */
	@Override
	public GeoPoint getPoint() {
		return mUser.getGeopoint();
	}
	
	public String getNickName(){
		return mUser.nickName;
	}
	
	public String getUserAvatarUrl(){
		return mUser.getAvatarUrl();
	}

	public long getUserId(){
		return mUser.userId;
	}
}
