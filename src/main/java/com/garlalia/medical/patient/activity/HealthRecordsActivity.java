/*
 * Collects a text note and local photos, then on submit uploads the photos one at a time and posts
 * the note together with their returned URLs. Photos come from the camera or the gallery through
 * DeviceLayer and are kept only if the file exists. Control runs from submit to uploadNext, from
 * the upload callback back into uploadNext, and finally to save; photoUrls grows by one per upload
 * and its length picks the next photo, so uploads are strictly sequential and keep their order.
 * Subclasses relabel the fields and override save while reusing saveCallBack.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.adapter.ImageAdapter;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.base.DeviceLayerCallback;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.NoScrollGridView;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.exception.HttpException;
import com.tellabex.sweetalert.SweetAlertDialog;
import com.tellabex.utils.Tool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 添加健康记录：文字加照片（拍照或相册），照片逐张uploadFile.action上传后保存，
 * 成功后以"userId"返回RESULT_OK。记录属于"userId"（医生看患者档案时），没有时属于当前用户
 */
public class HealthRecordsActivity extends BaseActivity {
	/** 相册一次最多选几张 */
	private static final int MAX_PHOTOS = 9;

	protected TextView health_records_title;
	protected TextView health_records_name;
	protected EditText health_records_content;
	private NoScrollGridView health_records_photos;

	/** 记录所属用户的id，上传照片和保存都用它 */
	protected String userId;
	/** 选中的本地照片 */
	private List<String> photos = new ArrayList<String>();
	/** 已上传照片的网址，与photos顺序相同 */
	private JSONArray photoUrls;
	private SweetAlertDialog pDialog;
	/**
	 * Created on the main thread, so runnables posted to it run there; the upload callback depends
	 * on this.
	 */
	private Handler mHandler = new Handler();

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.health_records_go:
				finish();
				break;
			case R.id.health_records_submit:
				submit();
				break;
			case R.id.health_records_takephoto:
				DeviceLayer.getInstance().camera(new DeviceLayerCallback<String>() {
					@Override
					public void onSuccess(String result) {
						addPhoto(result);
					}
				});
				break;
			case R.id.health_records_pickphoto:
				// Every picked path goes through addPhoto, so missing files are dropped;
				// MAX_PHOTOS limits a single pick, not the total, e.g. two picks of nine give
				// eighteen photos.
				DeviceLayer.getInstance().picture(MAX_PHOTOS, new DeviceLayerCallback<String[]>() {
					@Override
					public void onSuccess(String[] result) {
						for (String path : result) {
							addPhoto(path);
						}
					}
				});
				break;
			default:
				break;
			}
		}
	};

	@Override
	public int getLayoutId() {
		return R.layout.health_records;
	}

	@Override
	public void initControl() {
		userId = getIntent().getStringExtra("userId");
		if (userId == null) {
			userId = getGarlaliaApplication().getCurrentUser().getUserId();
		}
		health_records_title = (TextView) findViewById(R.id.health_records_title);
		health_records_name = (TextView) findViewById(R.id.health_records_name);
		health_records_content = (EditText) findViewById(R.id.health_records_content);
		health_records_photos = (NoScrollGridView) findViewById(R.id.health_records_photos);
		findViewById(R.id.health_records_go).setOnClickListener(mOnClickListener);
		findViewById(R.id.health_records_submit).setOnClickListener(mOnClickListener);
		findViewById(R.id.health_records_takephoto).setOnClickListener(mOnClickListener);
		findViewById(R.id.health_records_pickphoto).setOnClickListener(mOnClickListener);
	}

	private void addPhoto(String path) {
		if (SysUtils.IsNotBlank(path) && new File(path).exists()) {
			photos.add(path);
			// The grid adapter is rebuilt from the whole list each time a photo is added.
			health_records_photos.setAdapter(new ImageAdapter(this, photos.toArray(new String[photos.size()])));
		}
	}

	private void submit() {
		// A record needs text or at least one photo; either one alone is enough.
		if (health_records_content.getText().toString().trim().length() == 0 && photos.isEmpty()) {
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!Tool.isNetworkAvailable(this)) {
			Toast.makeText(this, "目前没有网络，请稍后重试！", Toast.LENGTH_SHORT).show();
			return;
		}
		pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		pDialog.setTitleText("保存中... ...");
		pDialog.setCancelable(false);
		pDialog.show();
		// Reset here so that a new submit after a failed upload starts again from the first photo.
		photoUrls = new JSONArray();
		uploadNext();
	}

	/**
	 * 上传下一张照片，全部上传后保存
	 */
	private void uploadNext() {
		// The number of uploaded URLs is both the stop test and the index of the next photo: with
		// three photos, lengths 0, 1 and 2 upload photos 0 to 2 and length 3 triggers save. With
		// no photos, save runs at once with an empty array.
		if (photoUrls.length() == photos.size()) {
			save(health_records_content.getText().toString().trim(), photoUrls);
			return;
		}
		Map<String, String> p = new HashMap<String, String>();
		p.put("userId", userId);
		p.put("type", "2");
		NetAccess.uploadFile("uploadFile.action", photos.get(photoUrls.length()), p, uploadFileCallBack);
	}

	/**
	 * 保存记录：saveUserHealthRecords.action {userId, content, photo:[网址]}
	 */
	protected void save(String text, JSONArray photo) {
		// A raw Map is used because the photo value is a JSONArray, not a String.
		Map param = new HashMap();
		param.put("userId", userId);
		param.put("content", text);
		param.put("photo", photo);
		NetAccess.post("saveUserHealthRecords.action", param, saveCallBack);
	}

	/** uploadFile在后台线程回调，所以转到主线程处理 */
	private NetAccess.NetCallBack<Map> uploadFileCallBack = new NetAccess.NetCallBack<Map>() {
		@Override
		public void onSuccess(final Map map) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// A null map or a blank imgURL counts as a failed upload and ends the chain;
					// no later photo is sent.
					if (map == null || !SysUtils.IsNotBlank(map.get("imgURL"))) {
						failed("上传失败，请稍候再试");
						return;
					}
					photoUrls.put(map.get("imgURL").toString());
					uploadNext();
				}
			});
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					failed("上传失败，请稍候再试");
				}
			});
		}
	};

	protected NetAccess.NetCallBack<Map> saveCallBack = new NetAccess.NetCallBack<Map>() {
		@Override
		public void onSuccess(Map map) {
			pDialog.dismiss();
			Toast.makeText(HealthRecordsActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
			// The result carries the owning userId so the caller can tell whose records changed.
			setResult(RESULT_OK, new Intent().putExtra("userId", userId));
			finish();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// The server's message is preferred; a blank one falls back to the generic text.
			failed(SysUtils.IsNotBlank(msg) ? msg : "保存失败，请稍候再试");
		}
	};

	/**
	 * Common end of every failure: closes the progress dialog and shows the message; nothing is
	 * retried.
	 */
	private void failed(String msg) {
		pDialog.dismiss();
		showErrorAlertDialog(msg);
	}
}
