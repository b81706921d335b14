/*
 * Shows the signed-in user's profile tab and sends each tap to another screen. initControl binds
 * views through the host activity, then fills the header from GarlaliaApp's current user: the real
 * name, a title and an avatar. One shared click listener routes every row to an activity or an
 * action. User type "1" shows the user id as the title, hides the privacy row and its divider
 * line, and picks which market listing opens. After any screen returns RESULT_OK, onActivityResult
 * re-reads the current user and redraws the header the same way initControl drew it.
 */
package com.garlalia.medical.patient.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.activity.AboutUsActivity;
import com.garlalia.medical.patient.activity.AddressBookActivity;
import com.garlalia.medical.patient.activity.FeedbackActivity;
import com.garlalia.medical.patient.activity.MaxCardActivity;
import com.garlalia.medical.patient.activity.PerfectInfoActivity;
import com.garlalia.medical.patient.activity.PrivacyPermissionActivity;
import com.garlalia.medical.patient.activity.SetUpActivity;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.exception.HttpException;

/**
 * 我的界面
 */
public class MeFragment extends BaseFragment {
	/**
	 * Header views, set in initControl and set again in onActivityResult, which assumes
	 * initControl has already run.
	 */
	private TextView fgm4_realName;
	private TextView fgm4_usertitle;
	private ImageView fgm4_image_face;

	private ImageView goto_setup_btn;
	private LinearLayout fgm4_linearLayout2;

	/**
	 * The divider beside the privacy row; setPrivacyRowVisibility shows or hides it together with
	 * that row.
	 */
	private TextView fgm4_line;
	// 关于我们
	private TableRow about_us;
	// 给我们评分
	private TableRow give_us_scoring;
	// 隐私权限设置
	private TableRow stealth_permissions;
	// 我的设备
	private TableRow my_device;
	// 我的通讯录
	private TableRow my_mail_list;
	// 二维码
	private ImageView my_qr;
	// 意见反馈
	private TableRow feedback;

	@Override
	public int getLayoutId() {
		return R.layout.index_tab_fgm4;
	}

	@Override
	public void initControl() {

		// Views are found through getActivity(), not the fragment's own root. Each id must be in
		// the activity's view tree when this runs, or the lookup returns null and the next
		// setOnClickListener throws.
		fgm4_realName = (TextView) getActivity().findViewById(R.id.fgm4_realName);

		fgm4_usertitle = (TextView) getActivity().findViewById(R.id.fgm4_usertitle);
		fgm4_image_face = (ImageView) getActivity().findViewById(R.id.fgm4_image_face);
		goto_setup_btn = (ImageView) getActivity().findViewById(R.id.goto_setup_btn);
		goto_setup_btn.setOnClickListener(mOnClickListener);

		fgm4_linearLayout2 = (LinearLayout) getActivity().findViewById(R.id.fgm4_linearLayout2);
		fgm4_linearLayout2.setOnClickListener(mOnClickListener);

		// The user comes from the application object. A null user, or a null user type, makes the
		// calls below throw a NullPointerException.
		GarlaliaApp mAppApp = (GarlaliaApp) getActivity().getApplication();
		User user = mAppApp.getCurrentUser();

		fgm4_realName.setText(user.getRealName());

		fgm4_line = (TextView) getActivity().findViewById(R.id.fgm4_line);

		// For type "1", user id 25 gives "NO.25". Other types give province, city and district
		// joined by single spaces, for example "A B C".
		if (user.getUserType().equals("1")) {
			fgm4_usertitle.setText("NO." + user.getUserId());
		} else {
			fgm4_usertitle.setText(user.getProvince() + " " + user.getCity() + " " + user.getDistrict());
		}
		String headHttpUrl = user.getHead();

		// A placeholder based on the name is set first. When the head URL is non-empty, the image
		// is then loaded from it in the background, with the view tagged by the real name before
		// the load starts.
		SysUtils.setImageByLastName(user.getRealName(), fgm4_image_face);
		if (SysUtils.isNotEmpty(headHttpUrl)) {
			fgm4_image_face.setTag(user.getRealName());
			BitmapHelper.setAsyncBitmap(getActivity(), fgm4_image_face, headHttpUrl);
		}

		// 关于我们
		about_us = (TableRow) getActivity().findViewById(R.id.about_us);
		about_us.setOnClickListener(mOnClickListener);

		// 给我们评分
		give_us_scoring = (TableRow) getActivity().findViewById(R.id.give_us_scoring);
		give_us_scoring.setOnClickListener(mOnClickListener);

		// 隐私权限设置
		stealth_permissions = (TableRow) getActivity().findViewById(R.id.stealth_permissions);
		stealth_permissions.setOnClickListener(mOnClickListener);

		// 我的设备
		my_device = (TableRow) getActivity().findViewById(R.id.my_device);
		my_device.setOnClickListener(mOnClickListener);

		// 我的通讯录
		my_mail_list = (TableRow) getActivity().findViewById(R.id.my_mail_list);
		my_mail_list.setOnClickListener(mOnClickListener);

		// 我的二维码
		my_qr = (ImageView) getActivity().findViewById(R.id.my_qr);
		my_qr.setOnClickListener(mOnClickListener);

		// 意见反馈
		feedback = (TableRow) getActivity().findViewById(R.id.feedback);
		feedback.setOnClickListener(mOnClickListener);

		// This must come after the lookups above, because it changes stealth_permissions and
		// fgm4_line.
		setPrivacyRowVisibility();
	}

	/**
	 * 判断是否显示隐私权限设置
	 */
	private void setPrivacyRowVisibility() {
		// The user is read again rather than passed in, so visibility follows whatever the
		// application holds right now.
		GarlaliaApp mAppApp = (GarlaliaApp) getActivity().getApplication();
		User user = mAppApp.getCurrentUser();

		if (user.getUserType().equals("1")) {
			stealth_permissions.setVisibility(View.GONE);
			fgm4_line.setVisibility(View.GONE);
		} else {
			stealth_permissions.setVisibility(View.VISIBLE);
			fgm4_line.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * One listener serves every clickable view in initControl and chooses the action from the view
	 * id. Ids not listed here do nothing.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 反馈
			case R.id.feedback:
				goFeedbackActivity();
				break;
			// 个人资料
			case R.id.fgm4_linearLayout2:
				goPerfectInfoActivity();
				break;
			// 设置
			case R.id.goto_setup_btn:
				goSetupActivity();
				break;
			// 二维码
			case R.id.my_qr:
				goMaxCardActivity();
				break;
			// 通讯录
			case R.id.my_mail_list:
				goAddressBookActivity();
				break;
			// 我的设备
			case R.id.my_device:
				Toast.makeText(getActivity(), "我的设备待完善", Toast.LENGTH_SHORT).show();
				break;
			// 隐私权限设置
			case R.id.stealth_permissions:
				goStealthPermissionsActivity();
				break;
			// 给我们评分
			case R.id.give_us_scoring:
				goApplicationMarket();
				break;
			// 关于我们
			case R.id.about_us:
				goAboutUsActivity();

				break;

			default:
				break;
			}
		}
	};

	private final NetAccess.NetCallBack<String> mRequestCallBack = new NetAccess.NetCallBack<String>() {
		@Override
		public void onSuccess(String result) {
		}

		@Override
		public void onFailure(HttpException error, String msg) {
		}

	};

	// 意见反馈
	protected void goFeedbackActivity() {
		Intent intent = new Intent(getActivity(), FeedbackActivity.class);
		// Request code 1001 is shared by most screens. onActivityResult ignores the code, so a
		// RESULT_OK from any of them redraws the header.
		startActivityForResult(intent, 1001);
	}

	// 设置
	protected void goSetupActivity() {
		Intent intent = new Intent(getActivity(), SetUpActivity.class);
		startActivityForResult(intent, 1001);
	}

	// 名片
	protected void goMaxCardActivity() {
		Intent intent = new Intent(getActivity(), MaxCardActivity.class);
		// Started without a result, so coming back from the card screen never redraws the header.
		startActivity(intent);

	}

	// 个人资料
	protected void goPerfectInfoActivity() {
		Intent intent = new Intent(getActivity(), PerfectInfoActivity.class);
		// Request code 1005 differs from the others, but onActivityResult handles it the same way.
		startActivityForResult(intent, 1005);
	}

	// 关于我们
	protected void goAboutUsActivity() {
		Intent intent = new Intent(getActivity(), AboutUsActivity.class);
		startActivityForResult(intent, 1001);
	}

	// 通讯录
	protected void goAddressBookActivity() {
		Intent intent = new Intent(getActivity(), AddressBookActivity.class);
		startActivityForResult(intent, 1001);
	}

	// 隐私权限设置
	protected void goStealthPermissionsActivity() {
		Intent intent = new Intent(getActivity(), PrivacyPermissionActivity.class);
		startActivityForResult(intent, 1001);
	}

	// 应用市场
	public void goApplicationMarket() {
		// The catch covers both branches. When no installed app handles a market URI,
		// startActivity throws ActivityNotFoundException and a toast appears instead.
		try {
			GarlaliaApp mAppApp = (GarlaliaApp) getActivity().getApplication();
			User user = mAppApp.getCurrentUser();
			// Type "1" opens the doctor package's listing; every other type opens the patient
			// package's listing.
			if (user.getUserType().equals("1")) {
				Uri uri = Uri.parse("market://details?id=com.garlalia.medical.doctor");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK starts the market screen in its own task, separate from this app's back
				// stack.
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(goToMarket);
			} else {
				Uri uri = Uri.parse("market://details?id=com.garlalia.medical.patient");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(goToMarket);
			}

		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), "目前没有任何应用市场！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked. Any RESULT_OK re-reads the user from GarlaliaApp and
		// redraws the picture, title and name.
		if (resultCode == Activity.RESULT_OK) {

			GarlaliaApp mAppApp = (GarlaliaApp) getActivity().getApplication();
			User user = mAppApp.getCurrentUser();

			// These steps repeat initControl's header drawing, so a change to one should be made
			// in both.
			String headHttpUrl = user.getHead();

			SysUtils.setImageByLastName(user.getRealName(), fgm4_image_face);
			if (SysUtils.isNotEmpty(headHttpUrl)) {
				fgm4_image_face.setTag(user.getRealName());
				BitmapHelper.setAsyncBitmap(getActivity(), fgm4_image_face, headHttpUrl);
			}
			if (user.getUserType().equals("1")) {
				fgm4_usertitle.setText("NO." + user.getUserId());
			} else {
				fgm4_usertitle.setText(user.getProvince() + " " + user.getCity() + " " + user.getDistrict());
			}
			fgm4_realName.setText(user.getRealName());
		} else {
			Log.e("aaaaaaaaaaa", "bbbbbbbbbb2222b");
		}
	}
}
