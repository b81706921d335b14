/*
 * Shows a grid of fixed-height thumbnails for an array of picture locations. getView first resets
 * each cell to a grey placeholder. It then hands entries starting with "http" to BitmapHelper for
 * async loading. Any other non-blank entry is decoded as a local file through decodeThumb, which
 * downsamples it to about the cell size.
 */
package com.garlalia.medical.patient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.utils.BitmapHelper;

/**
 * 图片缩略图Adapter：网址（http开头）异步加载，其余当作本地文件路径缩小后显示
 */
public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	private String[] urls;
	/** 缩略图高度（像素） */
	private int size;

	public ImageAdapter(Context context, String[] urls) {
		this.mContext = context;
		this.urls = urls;
		// Cell height is 96dp converted to pixels; at density 2.0 this gives 192, and the same
		// value sets the downsampling limit in decodeThumb.
		this.size = (int) (96 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		return urls == null ? 0 : urls.length;
	}

	@Override
	public Object getItem(int position) {
		return urls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			imageView = (ImageView) convertView;
		}
		// 先放灰色占位图，复用的格子不会留着上一张图
		imageView.setImageResource(R.drawable.the_ash_bottom);
		// 网址由"[a,b]"拆出来，可能带空格
		String url = urls[position] == null ? "" : urls[position].trim();
		// Matches both http and https addresses; a null or blank entry skips both branches and
		// keeps the placeholder.
		if (url.startsWith("http")) {
			BitmapHelper.setAsyncBitmap(mContext, imageView, url);
		} else if (url.length() > 0) {
			// Decoding runs on the calling thread; a null result leaves the placeholder in place.
			Bitmap bitmap = decodeThumb(url);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
		return imageView;
	}

	/**
	 * 按缩略图大小缩小读取本地图片，读不了时返回null
	 */
	private Bitmap decodeThumb(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while both halved sides still reach size, so the decoded picture
		// never drops below the cell. Example: 4000x3000 with size 192 stops at 8 (500x375),
		// because 16 would give a height of 187. An unreadable file gives non-positive bounds, so
		// the sample stays 1.
		while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
