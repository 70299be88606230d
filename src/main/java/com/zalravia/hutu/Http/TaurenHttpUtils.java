/*
 * Helpers around HTTP requests: one builds a query-string URL from a JSONObject, and two consume a
 * response entity, one parsing it as UTF-8 JSON and one streaming it into a file. None of them
 * keeps any state.
 */
package com.zalravia.hutu.Http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class TaurenHttpUtils {
	/**
	 * url?key=value&...，值取toString()并做URL编码；参数为空时返回原url
	 */
	public static String buildURL(String url, JSONObject params) {
		if (params == null || params.length() == 0) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		// The first pair is joined with '?' and every later one with '&'; for example url "a" with
		// {"p":1,"q":"x y"} gives "a?p=1&q=x+y", as URLEncoder turns a space into '+'.
		char sep = '?';
		try {
			for (Iterator<String> it = params.keys(); it.hasNext();) {
				String key = it.next();
				sb.append(sep).append(URLEncoder.encode(key, "utf-8")).append('=')
						.append(URLEncoder.encode(params.opt(key).toString(), "utf-8"));
				sep = '&';
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * 读取返回的JSON，读不到或不是JSON时返回null
	 */
	public static JSONObject readResultEntity(HttpEntity entity) {
		try {
			// Reads the whole body as UTF-8 text; an empty body or text that is not a JSON object
			// lands in the catch and yields null.
			String response = EntityUtils.toString(entity, "utf-8");
			return new JSONObject(response);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Creates any missing parent directories, overwrites an existing file, and closes the output
	 * stream even when writing the entity fails.
	 */
	public static void readEntityToFile(HttpEntity entity, String path) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file);
		try {
			entity.writeTo(fos);
		} finally {
			fos.close();
		}
	}
}
