/*
 * Launches either the camera or the album picker, chosen by the intent action, and passes the
 * processed result to DeviceLayer.getInstance().onActivityResult. Request code 1 means camera and
 * 2 means picture. A camera shot is written to a random .jpg in the project directory on external
 * storage. The picker returns an array of paths. Each path goes through BitmapHelper.toJpg and is
 * stored under the extra "device_layout_result".
 */
package com.garlalia.medical.patient.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.activity.BaseActivity;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;

import java.io.File;
import java.io.IOException;

public class DeviceLayerActivity extends BaseActivity {
	
	private String cameraFileName;
	
	private String cameraFile;
	
	private String action;
	
	@Override
	public int getLayoutId() {
		return 0;
	}
	
	@Override
	public void initControl() {
		// The action is matched ignoring case; any other action starts nothing.
		action = getIntent().getAction();
		if(action.equalsIgnoreCase("camera")){
			startCamera();
		}else if(action.equalsIgnoreCase("picture")){
			startPicture();
		}
	}
	
	private void startPicture(){
		// The limit defaults to one image and is handed on to the album list, then to the grid.
		int picNum = getIntent().getIntExtra("image_num", 1);
		Intent data = new Intent(this, DeviceLayerGalleryListActivity.class);
		data.putExtra("image_num", picNum);
		startActivityForResult(data, 2);
	}

	private void startCamera() {
		File appDir = new File(Environment.getExternalStorageDirectory(), SysUtils.getProjectDirectory(GarlaliaApp.getInstance()));
        // mkdir creates only the last directory level, so its parent must already exist.
        if (!appDir.exists()) {
        	appDir.mkdir();
        }
        cameraFileName = SysUtils.getRandomString() + ".jpg";
        File file = new File(appDir, cameraFileName);
        Uri u = Uri.fromFile(file);
        // The absolute path is kept because the camera writes to the Uri, and the result handling
        // later needs to find that file.
        cameraFile = file.getAbsolutePath();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("orientation", 0);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The activity finishes whatever the outcome. On cancel, DeviceLayer gets null data for
		// either request.
		finish();
		if(resultCode == Activity.RESULT_CANCELED){
			DeviceLayer.getInstance().onActivityResult(requestCode, resultCode, null);
		}else{
			if(requestCode == 1){
				DeviceLayer.getInstance().onActivityResult(requestCode, resultCode, processCameraResult(data));
			}else if(requestCode == 2){
				DeviceLayer.getInstance().onActivityResult(requestCode, resultCode, processPictureResult(data));
			}
		}
	}
	
	private Intent processPictureResult(Intent data){
		String[] files = data.getStringArrayExtra("device_layout_result");
		// A path whose conversion throws keeps its original value, so the array keeps one entry
		// per picked image.
		for(int i=0;i<files.length;i++){
			try {
				files[i] = BitmapHelper.toJpg(this, files[i]);
			} catch (IOException e) {}
		}
		data.putExtra("device_layout_result", files);
		return data;
	}
	
	private Intent processCameraResult(Intent data){
		String result;
		// data may be null here, so an empty intent is made to carry the path.
		if(data == null){
			data = new Intent();
		}
		try {
			// The photo is processed in place and announced to the media scanner before
			// conversion. If any step throws, the unconverted camera path is returned instead.
			BitmapHelper.horizontalBitmap(cameraFile, 50);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + cameraFile)));
			result = BitmapHelper.toJpg(this, cameraFile);
			data.putExtra("device_layout_result", result);
		} catch (IOException e) {
			e.printStackTrace();
			data.putExtra("device_layout_result", cameraFile);
		}

		return data;
	}
	
}
