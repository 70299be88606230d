/*
 * Plain data holder for an advertisement's link, image hash and click count.
 */
package com.zalravia.hutu.Data;

public class TaurenAdvertisement {
	// 广告链接的URL
	public String url;
	// 广告图片的md5
	public String md5;
	// 广告图片被点击的次数
	public long clicks;
}
