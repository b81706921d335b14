/*
 * Multipart content body that sends a Bitmap as raw bytes. The bitmap is turned into a byte array
 * once, in the constructor; writeTo writes those bytes and getContentLength reports their length.
 */
package com.garlalia.medical.patient.net;

import android.graphics.Bitmap;

import com.lidroid.xutils.http.client.multipart.content.AbstractContentBody;
import com.lidroid.xutils.util.IOUtils;
import com.tellabex.utils.BitmapUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageBody extends AbstractContentBody{
	
	
	byte[] bitmapBt;

	/**
	 * Leaves the byte array null, so the body writes nothing and reports length 0.
	 */
	public ImageBody(String mimeType) {
		super(mimeType);
	}
	
	
	public ImageBody(Bitmap b){
		super("application/octet-stream");
		if(b!=null)
			bitmapBt = BitmapUtil.Bitmap2Bytes(b);
	}
	
	
	@Override
	public String getCharset() {
		return null;
	}

	@Override
	public String getFilename() {
		return null;
	}

	@Override
	public String getTransferEncoding() {
		return "binary";
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		BufferedInputStream in = null;
		try {
			if(bitmapBt!=null){
			out.write(bitmapBt);
			out.flush();
			}
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	@Override
	public long getContentLength() {
		// Zero when no bitmap was given, matching writeTo writing nothing.
		return bitmapBt==null?0:bitmapBt.length;
	}

}
