/*
 * Adapts a list of albums. Each cell shows the album name, its picture count followed by 张, and
 * the first picture as a cover loaded through BitmapHelper.setLocalBitmap. A null list gives no
 * cells, and a null imageList counts as zero pictures.
 */
package com.garlalia.medical.patient.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.ImageBucket;
import com.garlalia.medical.patient.utils.ImageItem;

import java.util.List;

/**
 * 相册列表: one cell per album with its first picture as cover, its name and its picture count.
 */
public class ImageBucketAdapter extends BaseAdapter {

	private final Activity act;
	private final List<ImageBucket> dataList;

	public ImageBucketAdapter(Activity act, List<ImageBucket> dataList) {
		this.act = act;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against parent without attaching, so the layout's own parameters apply;
			// later calls reuse this view.
			convertView = act.getLayoutInflater().inflate(R.layout.image_bucket_item, parent, false);
		}
		ImageBucket bucket = dataList.get(position);
		int count = bucket.imageList == null ? 0 : bucket.imageList.size();
		((TextView) convertView.findViewById(R.id.image_bucket_item_name)).setText(bucket.bucketName);
		((TextView) convertView.findViewById(R.id.image_bucket_item_count)).setText(count + "张");
		ImageView cover = (ImageView) convertView.findViewById(R.id.image_bucket_item_image);
		// Cleared first so that a recycled cell showing an empty album does not keep the previous
		// album's cover.
		cover.setImageDrawable(null);
		if (count > 0) {
			ImageItem first = bucket.imageList.get(0);
			// Prefers the stored thumbnail path and falls back to the full image path when the
			// thumbnail path is null.
			BitmapHelper.setLocalBitmap(act, cover, first.thumbnailPath != null ? first.thumbnailPath : first.imagePath);
		}
		return convertView;
	}
}
