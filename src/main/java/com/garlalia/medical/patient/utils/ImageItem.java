/*
 * One image's ID, thumbnail path, full path and selection flag; being Serializable, it can be put
 * into an Intent or Bundle.
 */
package com.garlalia.medical.patient.utils;

import java.io.Serializable;

/**
 * 封装图片类
 * 
 */
public class ImageItem implements Serializable {
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
