/*
 * Holds one picture's stored fields and builds its download URL for a given size code. It also
 * formats a creator line that names the uploader and the creation time.
 */
package com.zalravia.hutu.Data;

import android.content.Context;

import com.zalravia.hutu.Http.TaurenHttpUtils;
import com.zalravia.hutu.HttpService.TaurenHttpService;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class TaurenPicture implements Serializable{
	private static final long serialVersionUID = 1L;

	public final static String SIZETYPE_NORMAL = "1024m";
	public final static String SIZETYPE_THUNMBNAIL = "160s";
	
	public long pictureId;
	public long userId;
	public long topicId;
	public String description;
	public int commentCount;
	public int praiseCount;
	public boolean isPraise;
	public boolean isFavorite;
	public long createTime;
	public long turfAccessTime;
	public long turfUpdateTime;
	public int hotCount;
	public String userName;
	
	/**
	 * Sends pictureId and sizeType as JSON parameters to the getPicture endpoint on
	 * TaurenHttpService.HOST; SIZETYPE_NORMAL and SIZETYPE_THUNMBNAIL are the size codes defined
	 * here.
	 */
	public String getPictureUrl(String sizeType){
		JSONObject jsonParams = JsonUtils.makeJSON(
				"pictureId", pictureId, "sizeType", sizeType);
		return TaurenHttpUtils.buildURL(TaurenHttpService.HOST + "getPicture", jsonParams);
		
	}
	/**
	 * Looks up the nickname in the local store on first use and caches it in userName, so later
	 * calls skip the lookup.
	 */
	public String markCreatorInfo(Context context) {
		if (userName == null){
			//如果用户名为空，先到库里面去去一次
			TaurenUser user = TaurenDataUtils.getUser(userId);
			userName = user.nickName;
		}
		return context.getString(R.string.viewphoto_creatorinfo, userName, AppUtils.formatTimeToTime(context, createTime));
	}
}
