/*
 * Holds one topic's stored fields and its hot pictures, and builds a short participation label and
 * the banner image URL.
 */
package com.zalravia.hutu.Data;

import com.zalravia.hutu.Http.TaurenHttpUtils;
import com.zalravia.hutu.HttpService.TaurenHttpService;
import com.zalravia.hutu.Utils.JsonUtils;

import java.io.Serializable;
import java.util.Vector;

import org.json.JSONObject;

public class TaurenTopic implements Serializable {
	private static final long serialVersionUID = 1L;

	public long topicId;
	public String title;
	public String description;
	public long updateTime;
	public int pictureCount;
	public int userCount;
	public long createTime;
	public int hotDay;
	public int hotWeek;
	public boolean isFavorite;
	public long turfAccessTime;
	public long turfUpdateTime;
	public int turfNewCount;
	public String bannerMd5;
	public String bulletin;
	public int orderPoint;
	/**
	 * TaurenDataUtils.getTopics and getFavoritedTopics fill this with up to four pictures;
	 * getTopic leaves it null.
	 */
	public Vector<TaurenPicture> hotPictures;

	
	public TaurenTopic() {
		
	}
	public String markTopicInfo() {
		// For a userCount of 12 and a pictureCount of 30, this returns "12人参与  30张照片".
		return userCount + "人参与  " + pictureCount + "张照片";
	}
	public String getBannerMd5Url(){
		JSONObject jsonParams = JsonUtils.makeJSON(
				"topicId", topicId, "bannerMd5", bannerMd5);
		return TaurenHttpUtils.buildURL(TaurenHttpService.HOST + "getBanner", jsonParams);
		
	}
}
