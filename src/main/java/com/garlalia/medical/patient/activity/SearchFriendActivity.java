/*
 * Turns a typed, scanned or card-supplied mobile number into a profile screen. Text typed into
 * search_mobile shows a tappable row that echoes it. Tapping that row or the keyboard's search key
 * calls searchByMobile, which either opens the user's own profile directly or posts the number to
 * findUserInfoByMobile.action. mRequestCallBack reads the reply and opens a doctor or user info
 * screen. Every child screen is started with request code 1001, so onActivityResult can feed a
 * returned number back into the same search, and pDialog is shared by the search, the callback and
 * finish.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.sweep.SweepMainActivity;
import com.lidroid.xutils.exception.HttpException;
import com.tellabex.sweetalert.SweetAlertDialog;
import com.tellabex.utils.Tool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search screen for finding a user by mobile number, electronic card or QR scan; every path ends
 * in searchByMobile.
 */
public class SearchFriendActivity extends BaseActivity {
	private EditText search_mobile;

	private LinearLayout search_friend_mobile;

	private RelativeLayout search_friend_maxs;

	private RelativeLayout search_friend_sweep;

	private TextView search_friend_search_text;

	private ImageView search_friend_go_msg;

	/**
	 * Created in initControl; it must exist before searchByMobile, the callback or finish run,
	 * since each of them calls it directly.
	 */
	private SweetAlertDialog pDialog = null;

	private TableRow search_friend_line;

	// 软键盘搜索按钮
	public TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Only the keyboard's search action is consumed; any other action returns false so the
			// framework keeps its default handling.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				// 先隐藏键盘
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(
								getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
				// 搜索逻辑写这里
				searchByMobile();
				handled = true;
			}
			return handled;
		}
	};

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.search_friend_go_msg:
				goMsgFragment();
				break;
			case R.id.search_friend_mobile:
				searchByMobile();
				break;
			case R.id.search_friend_maxs:
				goMaxCardActivity();
				break;
			case R.id.search_friend_sweep:
				goSweepMainActivity();
				break;
			default:
				break;
			}
		}
	};

	private final NetAccess.NetCallBack<String> mRequestCallBack = new NetAccess.NetCallBack<String>() {
		@Override
		public void onSuccess(String response) {
			// The dialog is dismissed before parsing, so it closes even when the reply reports no
			// user or fails to parse.
			pDialog.dismiss();
			try {
				JSONObject result = new JSONObject(response);
				// A returnCode of "9999" is treated as no matching user: a toast is shown and no
				// screen is opened.
				if (result.get("returnCode").equals("9999")) {
					Toast.makeText(SearchFriendActivity.this, "未有该用户！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				JSONObject InfoResult = result.getJSONObject("body");

				GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
				User user = mGarlaliaApp.getCurrentUser();

				String userType = null;
				if (InfoResult.get("userType") != null) {
					userType = InfoResult.get("userType").toString().trim();
				}
				String mobile = InfoResult.get("mobile").toString().trim();

				// Comparing the trimmed numbers marks the reply as the signed-in user's own data,
				// so the info screen gets that title.
				if (user.getMobile().trim().equals(mobile)) {
					InfoResult.put("title", "我的资料");
				}

				// userType "1" opens DoctorInfoActivity and any other value opens
				// UserInfoActivity; both receive the parsed reply, title included, as the "JSON" extra.
				if (userType.equals("1")) {
					Intent intent = new Intent(SearchFriendActivity.this,
							DoctorInfoActivity.class);
					intent.putExtra("JSON", result.toString());
					startActivityForResult(intent, 1001);
				} else {
					Intent intent = new Intent(SearchFriendActivity.this,
							UserInfoActivity.class);
					intent.putExtra("JSON", result.toString());
					startActivityForResult(intent, 1001);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// On a failed request only the dialog is closed; no message is shown to the user.
			pDialog.dismiss();
		}
	};

	// 编辑监听事件
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Visibility is decided by the trimmed text, so input of only spaces hides the row;
			// for example, typing "138" shows the row with "138" in search_friend_search_text.
			String search = search_mobile.getText().toString().trim();

			// 有内容时出现
			if (search.length() > 0) {
				search_friend_line.setVisibility(View.VISIBLE);
				search_friend_mobile.setVisibility(View.VISIBLE);
				search_friend_search_text.setText(search);
			}
			// 没有内容时消失
			if (search.length() == 0) {
				search_friend_mobile.setVisibility(View.GONE);
				search_friend_line.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public int getLayoutId() {
		return R.layout.search_friend;
	}

	@Override
	public void initControl() {
		pDialog = new SweetAlertDialog(SearchFriendActivity.this,
				SweetAlertDialog.PROGRESS_TYPE);
		// 返回按钮
		search_friend_go_msg = (ImageView) findViewById(R.id.search_friend_go_msg);
		search_friend_go_msg.setOnClickListener(mOnClickListener);

		// 手机号号码搜索框设置
		search_mobile = (EditText) findViewById(R.id.search_mobile);
		search_mobile.addTextChangedListener(textWatcher);
		search_mobile.setOnEditorActionListener(mOnEditorActionListener);

		// 手机号搜索
		search_friend_mobile = (LinearLayout) findViewById(R.id.search_friend_mobile);
		search_friend_mobile.setOnClickListener(mOnClickListener);

		// 电子名片搜索
		search_friend_maxs = (RelativeLayout) findViewById(R.id.search_friend_maxs);
		search_friend_maxs.setOnClickListener(mOnClickListener);

		// 二维码搜索
		search_friend_sweep = (RelativeLayout) findViewById(R.id.search_friend_sweep);
		search_friend_sweep.setOnClickListener(mOnClickListener);

		// 显示搜索的电话号码
		search_friend_search_text = (TextView) findViewById(R.id.search_friend_search_text);

		// 行布局
		search_friend_line = (TableRow) findViewById(R.id.search_friend_line);
	}

	/**
	 * Dismissing here keeps the progress dialog from outliving the activity when it closes in the
	 * middle of a search.
	 */
	public void finish() {
		pDialog.dismiss();
		super.finish();
	}

	// 返回消息界面
	public void goMsgFragment() {
		finish();
	}

	public void goSearchMobileTextView(View view) {
	}

	public void searchByMobile() {
		// The raw, untrimmed text is both compared and sent; only the callback trims.
		String mobile = search_mobile.getText().toString();

		GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
		User user = mGarlaliaApp.getCurrentUser();

		// Searching for one's own number skips the network and opens OneselfDataActivity directly.
		if (user.getMobile().equals(mobile)) {
			startActivityForResult(new Intent(SearchFriendActivity.this,
					OneselfDataActivity.class), 1001);
		} else {
			if (Tool.isNetworkAvailable(SearchFriendActivity.this)) {
				pDialog.setTitleText("搜索中... ...");
				pDialog.show();
				// Because the dialog is not cancelable, it stays up until mRequestCallBack
				// dismisses it on success or failure.
				pDialog.setCancelable(false);
				Map<String, String> map = new HashMap<String, String>();
				map.put("mobile", mobile);

				NetAccess.postForRawResult("findUserInfoByMobile.action", map,
						mRequestCallBack, true);
			} else {
				// Without a network no request is made, and the tip is shown instead.
				pDialog.dismiss();
				showTips("网络不给力");
			}
		}

	}

	// 进入电子名片
	public void goMaxCardActivity() {
		startActivityForResult(new Intent(SearchFriendActivity.this,
				MaxCardActivity.class), 1001);
	}

	// 进入二维码扫描
	public void goSweepMainActivity() {
		startActivityForResult(new Intent(SearchFriendActivity.this,
				SweepMainActivity.class), 1001);
	}

	/**
	 * The card, scan, own-profile and info screens all use request code 1001; a RESULT_OK reply
	 * with data carries a "mobile" extra (the info screens' RESULT_OK after a delete has none).
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results without data, or with another request code or result code, are ignored.
		if (1001 == requestCode && RESULT_OK == resultCode && data != null) {
			String mobileString = data.getExtras().getString("mobile");
			// The three replacements strip a scheme prefix and a one-field JSON wrapper, so input
			// like {"mobile":"X"} becomes X, and a plain number passes through unchanged.
			mobileString = mobileString.replace("baisheng://", "");
			mobileString = mobileString.replace("{\"mobile\":\"", "");
			mobileString = mobileString.replace("\"}", "");
			// Setting the text also fires textWatcher, which shows the search row before the
			// search runs.
			search_mobile.setText(mobileString);
			searchByMobile();
		}
	}
}
