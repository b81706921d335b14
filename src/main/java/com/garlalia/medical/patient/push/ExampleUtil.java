package com.garlalia.medical.patient.push;

/**
 * 推送相关的工具方法
 */
public class ExampleUtil {

	/** True for null, "" and blank text. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
