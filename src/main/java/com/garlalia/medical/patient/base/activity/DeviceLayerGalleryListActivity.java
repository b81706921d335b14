/*
 * Lists the device's image albums and opens DeviceLayerGalleryActivity for the one tapped, passing
 * its images and the selection limit. A RESULT_OK coming back is relayed unchanged to this
 * activity's own caller, and the list closes. A cancel leaves the list open for another choice.
 * The cancel button closes the list without setting a result.
 */
package com.garlalia.medical.patient.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.BaseActivity;
import com.garlalia.medical.patient.adapter.ImageBucketAdapter;
import com.garlalia.medical.patient.utils.AlbumHelper;
import com.garlalia.medical.patient.utils.ImageBucket;

import java.io.Serializable;
import java.util.List;

public class DeviceLayerGalleryListActivity extends BaseActivity {

	private AlbumHelper helper;
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_image_bucket;
	}
	
	@Override
	public void initControl() {
		helper = AlbumHelper.getInstance();
		helper.init(getApplicationContext());
		// The list is captured by the click listener, so a position indexes the same list the
		// adapter shows.
		final List<ImageBucket> dataList = helper.getImagesBucketList(false);
		final int maxPicNum = getIntent().getIntExtra("image_num", 1);
		findViewById(R.id.activity_image_bucket_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new ImageBucketAdapter(this, dataList));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent(DeviceLayerGalleryListActivity.this, DeviceLayerGalleryActivity.class);
				// The cast requires imageList's runtime type to be Serializable.
				data.putExtra("imagelist", (Serializable) dataList.get(position).imageList);
				data.putExtra("image_num", maxPicNum);
				startActivityForResult(data, 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK keeps this list open.
		if(resultCode == Activity.RESULT_OK){
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
	
}
