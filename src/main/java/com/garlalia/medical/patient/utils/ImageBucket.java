/*
 * A folder of images, where count is a separate field that nothing here keeps in step with
 * imageList.
 */
package com.garlalia.medical.patient.utils;

import java.util.List;

/**
 * 封装图片的文件夹类
 * 
 */
public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
