/*
 * Small wrappers around org.json. The writers log and drop JSONException instead of throwing it,
 * and the readers use opt, so a missing key or index gives null.
 */
package com.zalravia.hutu.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON读写：取不到的值返回null
 */
public class JsonUtils {
	/**
	 * 按 key, value, key, value... 生成JSONObject
	 */
	public static JSONObject makeJSON(Object... keyValues) {
		JSONObject json = new JSONObject();
		// Pairs are read two at a time; with an odd count the last key has no value and is
		// skipped, e.g. makeJSON("a",1,"b") gives {"a":1}. Keys are converted with toString.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			putToJson(json, keyValues[i].toString(), keyValues[i + 1]);
		}
		return json;
	}

	public static void putToJson(JSONObject json, String key, Object value) {
		try {
			// A JSONException, such as for a NaN number, is only logged and leaves json unchanged.
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static Object getFromJSON(JSONObject json, String key) {
		return json.opt(key);
	}

	public static Object getFromJSON(JSONArray array, int index) {
		return array.opt(index);
	}

	public static Object getFromJSON(JSONArray array, int index, String key) {
		// The element at index must be a JSONObject or absent for the cast to succeed.
		return getFromJSON((JSONObject) array.opt(index), key);
	}

	public static JSONObject stringToJsonObject(String str) {
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
