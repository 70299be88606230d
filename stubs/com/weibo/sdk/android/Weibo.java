// Stand-in for the Weibo SDK's Weibo: holds the app key that SsoHandler signs in with.
package com.weibo.sdk.android;

public class Weibo {
	public final String appKey;

	private Weibo(String appKey) {
		this.appKey = appKey;
	}

	public static Weibo getInstance(String appKey, String redirectUrl, String scope) {
		// Returns a fresh instance on each call and ignores redirectUrl and scope; the Weibo SDK
		// keeps a single shared one.
		return new Weibo(appKey);
	}
}
