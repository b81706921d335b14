/*
 * Displays the signed-in user's own profile: avatar, real name, mobile, and a location line built
 * from province, city and district.
 */
package com.garlalia.medical.patient.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;

public class OneselfDataActivity extends BaseActivity {
	private ImageView oneself_data_image_face;
	private TextView oneself_data_usertitle, oneself_data_realName,
			oneself_data_mobile_content;

	@Override
	public int getLayoutId() {
		return R.layout.oneself_data;
	}

	@Override
	public void initControl() {
		GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
		User user = mGarlaliaApp.getCurrentUser();
		oneself_data_image_face = (ImageView) findViewById(R.id.oneself_data_image_face);
		oneself_data_realName = (TextView) findViewById(R.id.oneself_data_realName);
		oneself_data_usertitle = (TextView) findViewById(R.id.oneself_data_usertitle);
		oneself_data_mobile_content = (TextView) findViewById(R.id.oneself_data_mobile_content);
		StringBuffer title  = new StringBuffer() ;
	if(user.getTitle() !=null)	{
		title.append(user.getTitle()) ;
		}
		// The title view shows the location rather than the title, joined with single spaces: e.g.
		// province "A", city "B" and district "C" give "A B C".
		oneself_data_usertitle.setText(user.getProvince() + " "
				+ user.getCity() + " " + user.getDistrict());

		String headHttpUrl = user.getHead();
		// The name-based placeholder is set first so the avatar is never blank. A non-empty head
		// URL then replaces it asynchronously, with the name kept as the view's tag.
		SysUtils.setImageByLastName(user.getRealName(), oneself_data_image_face);
		if (SysUtils.isNotEmpty(headHttpUrl)) {
			oneself_data_image_face.setTag(user.getRealName());
			BitmapHelper.setAsyncBitmap(this,
					oneself_data_image_face, headHttpUrl);
		}
		oneself_data_realName.setText(user.getRealName());
		oneself_data_mobile_content.setText(user.getMobile());
	}

	/**
	 * Back handler that only closes the screen.
	 */
	public void oneself_data_go_myself(View view) {
		finish();
	}
}
