/*
 * Holds one user's stored profile and location fields, and builds avatar URLs and a map point from
 * them.
 */
package com.zalravia.hutu.Data;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zalravia.hutu.Http.TaurenHttpUtils;
import com.zalravia.hutu.HttpService.TaurenHttpService;
import com.zalravia.hutu.Utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class TaurenUser implements Serializable {
	private static final long serialVersionUID = 1L;

	public long userId;
	public String nickName;
	public String avatarMd5;
	public boolean isFollow;
	public long createTime2;
	public long hotCount;
	public long lastPublishTime;
	public boolean turfNewCount;
	public long longitude;
	public long latitude;
	public String address;
	public long lbsTime;
	
	/**
	 * Casts both coordinates from long to int for the Baidu GeoPoint, so values outside int range
	 * lose their high bits.
	 */
	public GeoPoint getGeopoint() {
		return new GeoPoint((int)latitude, (int)longitude);
	}
	
	/**
	 * Requests the "96s" avatar size using this user's own fields; the static overload takes the
	 * id and hash directly and requests "320s".
	 */
	public String getAvatarUrl(){
		JSONObject jsonParams = JsonUtils.makeJSON(
				"userId", userId, "avatarMd5", avatarMd5, "sizeType", "96s");
		return TaurenHttpUtils.buildURL(TaurenHttpService.HOST + "getAvatar", jsonParams);
		
	}
	public static String getAvatarUrl(long uId, String aMd5){
		JSONObject jsonParams = JsonUtils.makeJSON(
				"userId", uId, "avatarMd5", aMd5, "sizeType", "320s");
		return TaurenHttpUtils.buildURL(TaurenHttpService.HOST + "getAvatar", jsonParams);
		
	}
}
