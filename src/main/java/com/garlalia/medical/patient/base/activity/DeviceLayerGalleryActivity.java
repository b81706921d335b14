/*
 * Shows one album's images in a grid and returns the chosen paths. The image list and the
 * selection limit come from the intent. ImageGridAdapter keeps the selection in its map and
 * reports the count through TextCallback. When the count is above zero, the finish button appears
 * labelled with it; otherwise cancel is shown. Finishing returns the map's values as a String
 * array under "device_layout_result". The handler, which is passed to the adapter, shows the limit
 * toast on message 0.
 */
package com.garlalia.medical.patient.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.BaseActivity;
import com.garlalia.medical.patient.adapter.ImageGridAdapter;
import com.garlalia.medical.patient.utils.AlbumHelper;
import com.garlalia.medical.patient.utils.ImageItem;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class DeviceLayerGalleryActivity extends BaseActivity {
	
	public GridView gridView;
	
	public ImageGridAdapter adapter;
	
	public AlbumHelper helper;
	
	/**
	 * initData sets listeners on these buttons, so they must already be injected by the time
	 * initControl runs.
	 */
	@ViewInject(R.id.activity_image_grid_cancel)
	private Button activity_image_grid_cancel;
	
	@ViewInject(R.id.activity_image_grid_ok)
	private Button activity_image_grid_ok;
	
	public List<ImageItem> dataList;
	
	private int maxPicNum;
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_image_grid;
	}
	
	@Override
	public void initControl() {
		initData();
		initView();
	}
	
	@SuppressWarnings("unchecked")
	private void initData() {
		helper = AlbumHelper.getInstance();
		helper.init(getApplicationContext());
		// Unchecked cast of the list that the album list activity puts under imagelist.
		dataList = (List<ImageItem>) getIntent().getSerializableExtra("imagelist");
		maxPicNum = getIntent().getIntExtra("image_num", 1);
		activity_image_grid_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		activity_image_grid_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				// The returned paths follow the map's iteration order.
				data.putExtra("device_layout_result", adapter.map.values().toArray(new String[0]));
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
	}
	
	private void initView() {
		gridView = (GridView) findViewById(R.id.gridview);
		// A transparent selector hides the grid's default press highlight.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ImageGridAdapter(this, dataList, handler, maxPicNum);
		gridView.setAdapter(adapter);
		adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
			public void onListen(int count) {
				// A count of 0 hides finish and shows cancel; a count of 3 shows only finish,
				// labelled with "(3)".
				activity_image_grid_ok.setVisibility(count==0?View.GONE:View.VISIBLE);
				activity_image_grid_cancel.setVisibility(count==0?View.VISIBLE:View.GONE);
				activity_image_grid_ok.setText(getResources().getString(R.string.finish)+"(" + count + ")");
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only redraws the grid on each tap; this listener does not change the selection.
				adapter.notifyDataSetChanged();
			}
		});
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The limit message is formatted with maxPicNum.
				Toast.makeText(DeviceLayerGalleryActivity.this, String.format(getString(R.string.max_select_image_number), maxPicNum), 400).show();
				break;
			}
		}
	};
	
}
