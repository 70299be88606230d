/*
 * Device and storage helpers. The external-storage path getters all go through getPath, which
 * returns null when storage is not mounted and otherwise creates the directory under the storage
 * root. Other helpers build the device description JSON, check connectivity, match a whole string
 * against a regex, hash to MD5 and format a time as relative text.
 */
package com.zalravia.hutu.Utils;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AppUtils {
	/**
	 * Folders relative to the external storage root; each getter below appends a file name to one
	 * of them, e.g. "<root>/Hutu/tmp/name".
	 */
	private static final String APP_DIR = "/Hutu/";
	private static final String TMP_DIR = APP_DIR + "tmp/";
	private static final String TMP_PIC_DIR = APP_DIR + "tmp_pic/";
	private static final String TMP_TOPIC_DIR = APP_DIR + "tmp_topic/";

	/**
	 * 注册客户端时上传的设备信息
	 */
	public static JSONObject getClient(Context ctx) {
		// Stays "" when the package lookup fails, so "appVersion" is still sent.
		String version = "";
		try {
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return JsonUtils.makeJSON("clientType", "android",
				"deviceId", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID),
				"model", Build.MODEL, "osVersion", Build.VERSION.RELEASE, "appVersion", version);
	}

	public static boolean isNetWork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network means getActiveNetworkInfo returns null, which counts as offline.
		return info != null && info.isConnected();
	}

	public static boolean checkRegex(String regex, String input) {
		// Pattern.matches must match the whole input: regex "\\d+" accepts "12" but rejects "12a".
		return Pattern.matches(regex, input);
	}

	/**
	 * 32位小写十六进制MD5
	 */
	public static String toMd5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops a negative byte from being sign-extended, and %02x pads
				// to two digits, so 16 bytes always give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 刚刚、n分钟前、n小时前，一天以上显示日期
	 */
	public static String formatTimeToTime(Context context, long time) {
		// Elapsed whole seconds; e.g. 90 gives "1分钟前" and 7200 gives "2小时前". A time in the future
		// makes the value negative, which falls into the first branch.
		long diff = (System.currentTimeMillis() - time) / 1000;
		if (diff < 60)
			return "刚刚";
		if (diff < 3600)
			return diff / 60 + "分钟前";
		if (diff < 24 * 3600)
			return diff / 3600 + "小时前";
		// From 86400 seconds on, the local date of the timestamp is shown instead.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	/**
	 * 拍照与保存的图片路径，没有SD卡时为null
	 */
	public static String getPhotoPath(String name) {
		return getPath(APP_DIR, name);
	}

	/**
	 * 临时文件路径（闪屏、广告、上传），没有SD卡时为null
	 */
	public static String getTmpPath(String name) {
		return getPath(TMP_DIR, name);
	}

	/**
	 * widget图片的临时路径
	 */
	public static String getTmpPicPath(String name) {
		return getPath(TMP_PIC_DIR, name);
	}

	/**
	 * widget话题横幅与头像的临时路径
	 */
	public static String getTmpTopicPath(String name) {
		return getPath(TMP_TOPIC_DIR, name);
	}

	/**
	 * 临时目录中放.nomedia，使图库不扫描缓存图片
	 */
	public static void createNomedia() {
		for (String dir : new String[] { TMP_DIR, TMP_PIC_DIR, TMP_TOPIC_DIR }) {
			String path = getPath(dir, ".nomedia");
			// Every folder depends on the same storage state, so one null path means none can be
			// created and the loop stops.
			if (path == null)
				return;
			try {
				// createNewFile returns false and leaves the file as it is when it already exists.
				new File(path).createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String getPath(String dir, String name) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		File d = new File(Environment.getExternalStorageDirectory(), dir);
		// Creates the directory on every call, so callers can write to the returned path right
		// away.
		d.mkdirs();
		return new File(d, name).getAbsolutePath();
	}
}
