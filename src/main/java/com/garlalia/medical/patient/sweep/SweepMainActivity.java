/*
 * Runs the scan flow. initControl wires the back and scan buttons and opens the camera at once.
 * startCamera first asks for CAMERA on API 23 and later, and onRequestPermissionsResult calls it
 * again when the permission is granted. onActivityResult turns the returned picture into a Bitmap
 * and decodes it with ZXing. Only a successful decode ends the activity; every failure leaves it
 * open with a message in sweep_main_hint so the scan button can be pressed again.
 */
package com.garlalia.medical.patient.sweep;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.BaseActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 扫一扫: takes a picture with the device camera (ACTION_IMAGE_CAPTURE) and reads the QR code in
 * it. The code's text goes back under "mobile" with RESULT_OK; an unreadable picture lets the user
 * try again.
 */
public class SweepMainActivity extends BaseActivity {

	/**
	 * The two request codes must differ so the permission reply and the camera result can be told
	 * apart; their values are otherwise arbitrary.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int CAMERA_PERMISSION_CODE = 2;

	private TextView sweep_main_hint;

	@Override
	public int getLayoutId() {
		return R.layout.sweep_main;
	}

	@Override
	public void initControl() {
		sweep_main_hint = (TextView) findViewById(R.id.sweep_main_hint);
		findViewById(R.id.sweep_main_go_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.sweep_main_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCamera();
			}
		});
		// The camera opens as soon as the screen is ready, without waiting for a tap.
		startCamera();
	}

	private void startCamera() {
		// The manifest declares CAMERA, so the camera intent needs that permission granted.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// The request is answered later in onRequestPermissionsResult, which calls startCamera
			// again, so the return stops the launch for now.
			requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_CODE);
			return;
		}
		try {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			// No installed app handles ACTION_IMAGE_CAPTURE.
			sweep_main_hint.setText("没有可用的相机");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == CAMERA_PERMISSION_CODE) {
			// An empty grantResults, as when the request is cancelled, counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startCamera();
			} else {
				sweep_main_hint.setText("没有相机权限，无法扫描");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture returns quietly and leaves the hint text unchanged.
		if (requestCode != CAMERA_REQUEST_CODE || resultCode != RESULT_OK || data == null) {
			return;
		}
		Bitmap picture = loadPicture(data);
		String text = picture == null ? null : decode(picture);
		if (text == null) {
			sweep_main_hint.setText("未识别到二维码，请重新扫描");
			return;
		}
		Intent result = new Intent();
		result.putExtra("mobile", text);
		setResult(RESULT_OK, result);
		finish();
	}

	/** The camera's thumbnail (extra "data"), or the picture at the returned uri. */
	private Bitmap loadPicture(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null && extras.get("data") instanceof Bitmap) {
			return (Bitmap) extras.get("data");
		}
		if (data.getData() != null) {
			// try-with-resources closes the stream. Any failure is logged and ends in null, which
			// the caller reports as an unrecognised code.
			try (InputStream in = getContentResolver().openInputStream(data.getData())) {
				return BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/** The text of the QR code in the picture, or null when none is found. */
	public static String decode(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// There is one ARGB int per pixel, so a 160 x 120 picture needs 19200 entries.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// RGBLuminanceSource turns the ARGB pixels into brightness, and HybridBinarizer thresholds
		// them locally into black and white.
		BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Allowing QR only and TRY_HARDER spends more time searching one format. UTF-8 is used to
		// read the bytes when the code declares no character set.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new MultiFormatReader().decode(binary, hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
