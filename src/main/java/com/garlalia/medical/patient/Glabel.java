package com.garlalia.medical.patient;

import android.os.Environment;

/**
 * 全局常量
 */
public class Glabel {
	/** 网络图片的磁盘缓存目录 */
	public final static String IMAGE_CACHE_PATH = Environment.getExternalStorageDirectory().toString() + "/com.garlalia/cache/";
}
