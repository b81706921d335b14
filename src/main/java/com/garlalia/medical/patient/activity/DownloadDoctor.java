/*
 * Static screen showing the download_doctor layout. Tapping its download_finish image closes the
 * activity.
 */
package com.garlalia.medical.patient.activity;

import android.view.View;
import android.widget.ImageView;

import com.garlalia.medical.doctor.R;

public class DownloadDoctor extends BaseActivity{
	
	private ImageView download_finish;

	@Override
	public int getLayoutId() {
		return R.layout.download_doctor;
	}

	@Override
	public void initControl() {
		
		// This image is the only interactive control set up here.
		download_finish = (ImageView) findViewById(R.id.download_finish);
		download_finish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				DownloadDoctor.this.finish();
			}
		});
		
	}

}
