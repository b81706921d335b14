/*
 * Carries one finished recording's file path, its length in whole seconds and its file name.
 */
package com.garlalia.medical.patient.base;

public class DeviceLayerMediaRecordResult {
	
	/**
	 * 路径
	 */
	public String path;
	
	/**
	 * 时长
	 */
	public long time;
	
	/**
	 * 文件名
	 */
	public String name;
}
