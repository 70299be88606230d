// Stand-in for the Weibo SDK's SsoHandler (Weibo sign-in): authorize completes at once on the main thread
// with an access token derived from the app key and the user named by the system property hutu.stub.ssoUser
// (default "user"), so one user always gets the same token; the Weibo API stand-in maps it to a uid.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SsoHandler {
	private final Weibo mWeibo;

	public SsoHandler(Activity activity, Weibo weibo) {
		mWeibo = weibo;
	}

	public void authorize(final WeiboAuthListener listener, String packageName) {
		final Bundle values = new Bundle();
		try {
			String seed = "weibo:" + mWeibo.appKey + ":" + System.getProperty("hutu.stub.ssoUser", "user");
			values.putString("access_token", "2.00" + String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(seed.getBytes("UTF-8")))));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		values.putString("expires_in", "157679999");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/**
	 * Does nothing here, as authorize answers by itself; in the Weibo SDK, this call passes the
	 * sign-in result to the listener.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
