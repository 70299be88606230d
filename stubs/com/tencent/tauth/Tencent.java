// Stand-in for the Tencent open SDK's Tencent (QQ sign-in): login completes at once on the main thread
// with an openid and access token derived from the app id and the user named by the system property
// hutu.stub.ssoUser (default "user"), so one user always gets the same openid.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Tencent {
	private final String mAppId;
	private String mOpenId;
	private String mAccessToken;

	private Tencent(String appId) {
		mAppId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isSessionValid() {
		// True once a token is set. The expires_in of the login reply is never kept, whereas the
		// QQ SDK also checks expiry.
		return mAccessToken != null;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		final String openId = md5Hex("qq:" + mAppId + ":" + System.getProperty("hutu.stub.ssoUser", "user")).toUpperCase();
		final String token = md5Hex("token:" + openId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject response = new JSONObject().put("ret", 0).put("openid", openId).put("access_token", token).put("expires_in", "7776000");
					mOpenId = openId;
					mAccessToken = token;
					listener.onComplete(response);
				} catch (Exception e) {
					listener.onError(new UiError(e.toString()));
				}
			}
		});
		return 0;
	}

	/**
	 * Ignored in this stub, since login answers by itself; with the QQ SDK, this call is what
	 * hands the login outcome to the listener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private static String md5Hex(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
