package com.garlalia.medical.patient.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.base.activity.DeviceLayerActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 设备层：键盘、相机、相册、后台线程。相机和相册经由DeviceLayerActivity，它把结果交回
 * onActivityResult，再转给等待中的回调。
 */
public class DeviceLayer {

	private static final DeviceLayer instance = new DeviceLayer();

	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	/** The callback of the camera or gallery request in progress. */
	@SuppressWarnings("rawtypes")
	private DeviceLayerCallback pending;

	private DeviceLayer() {
	}

	public static DeviceLayer getInstance() {
		return instance;
	}

	public ExecutorService getThreadPool() {
		return threadPool;
	}

	public void showKeyboard(EditText et) {
		if (et == null) {
			return;
		}
		et.setFocusableInTouchMode(true);
		et.requestFocus();
		InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/** Hides the soft keyboard of v's window; a null view is ignored. */
	public void hideKeyboard(View v) {
		if (v == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/** Moves the activity's task to the back, as the Home key does. */
	public void putToBackground(Activity activity) {
		activity.moveTaskToBack(true);
	}

	/** Takes a photo; onSuccess gets the absolute path of the jpg. */
	public void camera(DeviceLayerCallback<String> callback) {
		start("camera", 1, callback);
	}

	/** Picks up to num pictures from the albums; onSuccess gets their jpg paths. */
	public void picture(int num, DeviceLayerCallback<String[]> callback) {
		start("picture", num, callback);
	}

	private void start(String action, int num, DeviceLayerCallback<?> callback) {
		pending = callback;
		Context ctx = GarlaliaApp.getInstance();
		Intent intent = new Intent(ctx, DeviceLayerActivity.class);
		intent.setAction(action);
		intent.putExtra("image_num", num);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * Called by DeviceLayerActivity. Request 1 (camera) carries a String and request 2 (gallery) a
	 * String[] under "device_layout_result"; data is null when the user cancelled.
	 */
	@SuppressWarnings("unchecked")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DeviceLayerCallback callback = pending;
		pending = null;
		if (callback == null) {
			return;
		}
		Object result = null;
		if (resultCode == Activity.RESULT_OK && data != null) {
			result = requestCode == 2 ? data.getStringArrayExtra("device_layout_result")
					: data.getStringExtra("device_layout_result");
		}
		if (result != null) {
			callback.onSuccess(result);
		} else {
			callback.onFail(null);
		}
	}
}
