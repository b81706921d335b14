package com.garlalia.medical.patient.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.bean.User;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 我的二维码名片: the user's own QR code, holding baisheng://{"mobile":"<mobile>"}, which
 * SearchFriendActivity strips back to the number after a scan.
 */
public class MaxCardActivity extends BaseActivity {

	@Override
	public int getLayoutId() {
		return R.layout.max_card;
	}

	@Override
	public void initControl() {
		User user = getGarlaliaApplication().getCurrentUser();
		findViewById(R.id.max_card_go_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.max_card_name)).setText(user.getRealName());
		((TextView) findViewById(R.id.max_card_mobile)).setText(user.getMobile());
		try {
			// If encoding fails, the image view keeps its layout default while the name and mobile
			// are still shown.
			Bitmap qr = createQrCode("baisheng://{\"mobile\":\"" + user.getMobile() + "\"}", 480);
			((ImageView) findViewById(R.id.max_card_image)).setImageBitmap(qr);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	/** Draws text as a black-on-white QR code of size x size pixels. */
	public static Bitmap createQrCode(String text, int size) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// A margin of one module leaves only a thin quiet zone around the code inside the
		// requested size.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels are stored row by row: x=2, y=1 in a 480-wide matrix lands at index 482.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
