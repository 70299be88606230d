/*
 * Stream and file helpers that share one copy loop. One writes a stream into a file, creating its
 * folders and closing both streams, and the other reads an asset as UTF-8 text, returning null on
 * failure.
 */
package com.zalravia.hutu.Utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * 把流写入文件（目录不存在时创建），写完关闭两个流
	 */
	public static void saveStreamToFile(InputStream is, String path) throws IOException {
		// Missing parent folders are created first; an existing file is overwritten.
		new File(path).getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(path);
		try {
			copy(is, os);
		} finally {
			os.close();
			is.close();
		}
	}

	/**
	 * 读取assets中的文本文件（UTF-8），读取失败时为null
	 */
	public static String readAssetsFileString(Context context, String name) {
		try {
			InputStream is = context.getAssets().open(name);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				copy(is, bos);
			} finally {
				is.close();
			}
			// Bytes are collected first and decoded only once complete, so multi-byte UTF-8
			// characters cut at buffer edges still decode correctly.
			return bos.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies in 8 KB chunks until end of stream; closing either stream is left to the caller.
	 */
	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			os.write(buffer, 0, n);
		}
	}
}
