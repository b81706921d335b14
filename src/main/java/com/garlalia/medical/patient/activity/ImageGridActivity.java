/*
 * Lets the user pick images from the list passed in the "imagelist" extra, up to the
 * "MAX_SELECT_PICTURE_NUMBER" extra (default 1). initControl runs initData before initView because
 * the adapter is built from dataList and maxPicNum. The adapter also receives mHandler for the
 * limit message and reports the selection count through a text callback, which switches between
 * the OK and Cancel buttons. OK returns the values of adapter.map as a String array under "images"
 * with RESULT_OK, and Cancel returns RESULT_CANCELED.
 */
package com.garlalia.medical.patient.activity;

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
import com.garlalia.medical.patient.adapter.ImageGridAdapter;
import com.garlalia.medical.patient.utils.AlbumHelper;
import com.garlalia.medical.patient.utils.ImageItem;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ImageGridActivity extends BaseActivity{
		
	@ViewInject(R.id.activity_image_grid_ok)private Button activity_image_grid_ok;
	
	@ViewInject(R.id.activity_image_grid_cancel)private Button activity_image_grid_cancel;
	
	public GridView gridView;
	public ImageGridAdapter adapter;
	public AlbumHelper helper;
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

	private void initData() {
		helper = AlbumHelper.getInstance();
		helper.init(getApplicationContext());
		
		dataList = (List<ImageItem>) getIntent().getSerializableExtra(
				"imagelist");
		maxPicNum=getIntent().getIntExtra("MAX_SELECT_PICTURE_NUMBER",1);
		
		activity_image_grid_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				ImageGridActivity.this.finish();
			}
		});
		activity_image_grid_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The array is sized to the selected count and filled in the map's iteration
				// order. For example, three selected images give a length-3 array with indices 0
				// to 2.
				String[] str = new String[adapter.map.values().size()];
				Collection<String> c = adapter.map.values();
				Iterator<String> it = c.iterator();
				for (int x = 0; it.hasNext(); x++) {
					str[x] = it.next();
				}
				intent.putExtra("images", str);
				setResult(RESULT_OK, intent);
				ImageGridActivity.this.finish();
			}
		});
	}
	
	private void initView() {
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ImageGridAdapter(ImageGridActivity.this, dataList,
				mHandler,maxPicNum);
		
		gridView.setAdapter(adapter);
		adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
			@Override
			public void onListen(int count) {
				// Only one button shows at a time. A count of 0 shows Cancel and hides OK, and a
				// count of 2 shows OK labelled with the finish string followed by "(2)".
				activity_image_grid_ok.setVisibility(count != 0?View.VISIBLE:View.GONE);
				activity_image_grid_cancel.setVisibility(count == 0?View.VISIBLE:View.GONE);
				activity_image_grid_ok.setText(getResources().getString(R.string.finish)
						+ "(" + count + ")");
			}
		});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicking an item only redraws the grid, since the selection state is kept by the
				// adapter.
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 shows the limit toast with maxPicNum, and any other message code is
			// ignored.
			switch (msg.what) {
				case 0:
					Toast.makeText(ImageGridActivity.this,
							"最多选择" + maxPicNum + "张图片", 400)
							.show();
					break;
				default:
					break;
			}
		}
	};
}
