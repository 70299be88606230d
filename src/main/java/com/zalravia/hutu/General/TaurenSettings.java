/*
 * Process-wide settings object. getInstance(Context) creates it once with the application context,
 * readPref loads every field from the "TaurenSettings" SharedPreferences file, and savePref writes
 * them all back. Fields are public and edited directly, so a change persists only once savePref is
 * called. Login and client-token state are derived from the stored tokens. The object must be
 * created with a context before the no-argument getInstance is used.
 */
package com.zalravia.hutu.General;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置：登录信息、客户端标识、计数和缓存的服务端数据，保存在SharedPreferences中
 */
public class TaurenSettings {
	private static final String PREF_NAME = "TaurenSettings";
	private static TaurenSettings singleton = null;

	// 外部服务地址（系统属性，缺省为原地址）
	public static final String WEIBO_API = System.getProperty("hutu.weibo.api", "https://api.weibo.com");
	public static final String QQ_API = System.getProperty("hutu.qq.api", "https://openmobile.qq.com");
	public static final String UPDATE_URL = System.getProperty("hutu.update.url", "http://fancy.189.cn/service/request");
	public static final String TELECOM_RSAKEY = System.getProperty("hutu.telecom.rsakey", "YOUR_MDESK_PUBLIC_KEY");

	public Context appContext;

	public String clientToken = "";
	/**
	 * Milliseconds since the epoch, compared against System.currentTimeMillis() in
	 * isClientTokenValid.
	 */
	public long clientTokenExpiredTime;
	public String accessToken = "";
	public long accessTokenExpiredTime;
	public String pushAccessToken = "";
	public String pushUserId = "";
	public String pushChannelId = "";

	public String loginId = "";
	public String password = "";
	public String loginType = "";
	public long userId;
	public String nickName = "";
	public String avatarMd5 = "";

	public String md5sJson = "";
	public String leftAds = "";
	public String floatAds = "";
	public int floatAdTimes;
	public String content = "";

	public int picCount;
	public int userCount;
	public int fansCount;
	public int followUserCount;
	public int favoriteTopicCount;
	public int favoritePicCount;
	public int publishPicCount;
	public int newMsgCount;
	public int newTurfCount;
	public long shareToTelecomTime;

	private TaurenSettings(Context context) {
		appContext = context;
	}

	public static TaurenSettings getInstance(Context context) {
		if (singleton == null) {
			synchronized (TaurenSettings.class) {
				if (singleton == null) {
					// Keeps the application context, so the singleton never holds on to an
					// Activity.
					singleton = new TaurenSettings(context.getApplicationContext());
				}
			}
		}
		return singleton;
	}

	public static TaurenSettings getInstance() {
		// Returns null until getInstance(Context) has run once.
		return singleton;
	}

	public boolean isLogined() {
		// Logged in means only a non-empty accessToken; accessTokenExpiredTime is not consulted.
		return accessToken.length() != 0;
	}

	public boolean isClientTokenValid() {
		// Valid only when non-empty and expiring after now; for example, an expiry 1000 ms in the
		// past makes it invalid.
		return clientToken.length() != 0 && clientTokenExpiredTime > System.currentTimeMillis();
	}

	public void readPref() {
		SharedPreferences sp = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Missing keys fall back to empty strings and zero, which reads as logged out with no
		// client token.
		clientToken = sp.getString("clientToken", "");
		clientTokenExpiredTime = sp.getLong("clientTokenExpiredTime", 0);
		accessToken = sp.getString("accessToken", "");
		accessTokenExpiredTime = sp.getLong("accessTokenExpiredTime", 0);
		pushAccessToken = sp.getString("pushAccessToken", "");
		pushUserId = sp.getString("pushUserId", "");
		pushChannelId = sp.getString("pushChannelId", "");
		loginId = sp.getString("loginId", "");
		password = sp.getString("password", "");
		loginType = sp.getString("loginType", "");
		userId = sp.getLong("userId", 0);
		nickName = sp.getString("nickName", "");
		avatarMd5 = sp.getString("avatarMd5", "");
		md5sJson = sp.getString("md5sJson", "");
		leftAds = sp.getString("leftAds", "");
		floatAds = sp.getString("floatAds", "");
		floatAdTimes = sp.getInt("floatAdTimes", 0);
		content = sp.getString("content", "");
		picCount = sp.getInt("picCount", 0);
		userCount = sp.getInt("userCount", 0);
		fansCount = sp.getInt("fansCount", 0);
		followUserCount = sp.getInt("followUserCount", 0);
		favoriteTopicCount = sp.getInt("favoriteTopicCount", 0);
		favoritePicCount = sp.getInt("favoritePicCount", 0);
		publishPicCount = sp.getInt("publishPicCount", 0);
		newMsgCount = sp.getInt("newMsgCount", 0);
		newTurfCount = sp.getInt("newTurfCount", 0);
		// Stored under the key "sherToTelecomTime", and savePref uses the same key, so rename both
		// or neither.
		shareToTelecomTime = sp.getLong("sherToTelecomTime", 0);
	}

	public void savePref() {
		SharedPreferences.Editor editor = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString("clientToken", clientToken);
		editor.putLong("clientTokenExpiredTime", clientTokenExpiredTime);
		editor.putString("accessToken", accessToken);
		editor.putLong("accessTokenExpiredTime", accessTokenExpiredTime);
		editor.putString("pushAccessToken", pushAccessToken);
		editor.putString("pushUserId", pushUserId);
		editor.putString("pushChannelId", pushChannelId);
		editor.putString("loginId", loginId);
		editor.putString("password", password);
		editor.putString("loginType", loginType);
		editor.putLong("userId", userId);
		editor.putString("nickName", nickName);
		editor.putString("avatarMd5", avatarMd5);
		editor.putString("md5sJson", md5sJson);
		editor.putString("leftAds", leftAds);
		editor.putString("floatAds", floatAds);
		editor.putInt("floatAdTimes", floatAdTimes);
		editor.putString("content", content);
		editor.putInt("picCount", picCount);
		editor.putInt("userCount", userCount);
		editor.putInt("fansCount", fansCount);
		editor.putInt("followUserCount", followUserCount);
		editor.putInt("favoriteTopicCount", favoriteTopicCount);
		editor.putInt("favoritePicCount", favoritePicCount);
		editor.putInt("publishPicCount", publishPicCount);
		editor.putInt("newMsgCount", newMsgCount);
		editor.putInt("newTurfCount", newTurfCount);
		editor.putLong("sherToTelecomTime", shareToTelecomTime);
		// commit writes synchronously, and its boolean result is ignored.
		editor.commit();
	}
}
