/*
 * Static screen showing the download_user layout. Tapping its finish_download image closes the
 * activity.
 */
package com.garlalia.medical.patient.activity;

import android.view.View;
import android.widget.ImageView;

import com.garlalia.medical.doctor.R;

public class DownloadUser extends BaseActivity{

	private ImageView finish_download;
	
	@Override
	public int getLayoutId() {
		return R.layout.download_user;
	}

	@Override
	public void initControl() {
		
		// This image is the only interactive control set up here.
		finish_download = (ImageView) findViewById(R.id.finish_download);
		finish_download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DownloadUser.this.finish();
			}
		});
		
	}

}
