/*
 * Backs a picture-picker grid whose selection is kept in two places that must stay in step. Each
 * ImageItem's isSelected flag drives the check icon. The public map's size is the count checked
 * against maxPicNum and reported to the callback. The constructor seeds the map from items that
 * are already selected, and each click listener updates both places together.
 */
package com.garlalia.medical.patient.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.ImageItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片选择网格: tapping a picture selects or unselects it. map holds the selected pictures
 * (imagePath to imagePath, in the order chosen). Going past maxPicNum sends message 0 to the
 * handler instead; every change reports the selected count through the TextCallback.
 */
public class ImageGridAdapter extends BaseAdapter {

	public interface TextCallback {
		void onListen(int count);
	}

	/**
	 * Keyed by imagePath, so two items with the same path share one entry.
	 */
	public Map<String, String> map = new LinkedHashMap<String, String>();

	private final Activity act;
	private final List<ImageItem> dataList;
	private final Handler mHandler;
	private final int maxPicNum;
	private TextCallback textcallback;

	public ImageGridAdapter(Activity act, List<ImageItem> dataList, Handler mHandler, int maxPicNum) {
		this.act = act;
		this.dataList = dataList;
		this.mHandler = mHandler;
		this.maxPicNum = maxPicNum;
		if (dataList != null) {
			for (ImageItem item : dataList) {
				if (item.isSelected) {
					// Pre-selected items count toward the limit from the start.
					map.put(item.imagePath, item.imagePath);
				}
			}
		}
	}

	/**
	 * Optional; with no callback set, selection changes are not reported.
	 */
	public void setTextCallback(TextCallback listener) {
		textcallback = listener;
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
			convertView = act.getLayoutInflater().inflate(R.layout.image_grid_item, parent, false);
		}
		final ImageItem item = dataList.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.image_grid_item_image);
		final ImageView check = (ImageView) convertView.findViewById(R.id.image_grid_item_check);
		BitmapHelper.setLocalBitmap(act, image, item.thumbnailPath != null ? item.thumbnailPath : item.imagePath);
		check.setImageResource(item.isSelected ? R.drawable.check_box_yes : R.drawable.check_box_no);
		// A new listener is set on every bind because a recycled cell would otherwise act on the
		// item it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.isSelected) {
					item.isSelected = false;
					map.remove(item.imagePath);
				} else if (map.size() >= maxPicNum) {
					mHandler.sendEmptyMessage(0);
					return;
				} else {
					item.isSelected = true;
					map.put(item.imagePath, item.imagePath);
				}
				check.setImageResource(item.isSelected ? R.drawable.check_box_yes : R.drawable.check_box_no);
				if (textcallback != null) {
					textcallback.onListen(map.size());
				}
			}
		});
		return convertView;
	}
}
