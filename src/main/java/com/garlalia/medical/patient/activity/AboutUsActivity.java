/*
 * Shows the about screen: the back control closes it, and the version line shows "版本 " followed by
 * the installed package's versionName, looked up under this app's own package name.
 */
package com.garlalia.medical.patient.activity;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;

/**
 * 关于我们：应用名称、版本号和简介。
 */
public class AboutUsActivity extends BaseActivity {

	@Override
	public int getLayoutId() {
		return R.layout.about_us;
	}

	@Override
	public void initControl() {
		findViewById(R.id.about_us_go).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView version = (TextView) findViewById(R.id.about_us_version);
		try {
			version.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to a blank label rather than a bare "版本 " prefix.
			version.setText("");
		}
	}
}
