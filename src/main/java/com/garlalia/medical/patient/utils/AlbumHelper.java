/*
 * Keeps one shared reader of the device's external image store. init must run once with a Context
 * before the first getImagesBucketList. That method queries MediaStore, newest-modified first, and
 * groups the rows by bucket id into ImageBucket objects. The list is cached in buckets and
 * returned again until a refresh is asked for.
 */
package com.garlalia.medical.patient.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册帮助类：从MediaStore读取图片，按所在文件夹分组。
 */
public class AlbumHelper {

	private static final AlbumHelper instance = new AlbumHelper();

	private ContentResolver cr;

	/** Buckets of the last scan, newest pictures first. */
	private List<ImageBucket> buckets;

	private AlbumHelper() {
	}

	public static AlbumHelper getInstance() {
		return instance;
	}

	public void init(Context context) {
		// Only the first context's resolver is kept; later init calls change nothing.
		if (cr == null) {
			cr = context.getContentResolver();
		}
	}

	/**
	 * The picture folders with their pictures. The media store is read on the first call and
	 * again when refresh is true.
	 */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (buckets != null && !refresh) {
			return buckets;
		}
		// LinkedHashMap keeps the folders in the order of their first, and so newest, picture.
		Map<String, ImageBucket> map = new LinkedHashMap<String, ImageBucket>();
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		// A null cursor gives an empty list, and that list is cached.
		if (cur != null) {
			try {
				while (cur.moveToNext()) {
					String path = cur.getString(1);
					// Rows without a file path are skipped.
					if (path == null) {
						continue;
					}
					String bucketId = cur.getString(2);
					ImageBucket bucket = map.get(bucketId);
					if (bucket == null) {
						bucket = new ImageBucket();
						bucket.bucketName = cur.getString(3);
						bucket.imageList = new ArrayList<ImageItem>();
						map.put(bucketId, bucket);
					}
					ImageItem item = new ImageItem();
					item.imageId = cur.getString(0);
					item.imagePath = path;
					// No separate thumbnail is looked up; the full picture's path is used.
					item.thumbnailPath = path;
					bucket.imageList.add(item);
					// count is updated on each add, so it always equals imageList's size.
					bucket.count = bucket.imageList.size();
				}
			} finally {
				cur.close();
			}
		}
		buckets = new ArrayList<ImageBucket>(map.values());
		return buckets;
	}
}
