// Stand-in for xUtils' BitmapUtils: shows local or http(s) images, loaded off the main thread, with disk and memory caches.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A view shows the last uri asked for it: a load that finishes after the view was given another
 * uri is dropped. Remote images are kept in the disk cache under the MD5 of their URL.
 */
public class BitmapUtils {
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
	private static final String TAG = "BitmapUtils";

	private final Context context;
	private final File cacheDir;
	private final BitmapDisplayConfig config = new BitmapDisplayConfig();
	private final LruCache<String, Bitmap> memory;
	private final Map<View, String> wanted = new WeakHashMap<View, String>();
	private boolean diskCacheEnabled = true;
	private boolean memoryCacheEnabled = true;

	/** diskCachePath is the disk cache folder; the context's cache folder is used if it cannot be made. */
	public BitmapUtils(Context context, String diskCachePath) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		File dir = diskCachePath == null ? null : new File(diskCachePath);
		if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
			dir = new File(this.context.getCacheDir(), "xbitmap");
			dir.mkdirs();
		}
		cacheDir = dir;
		memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8 / 1024)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount() / 1024 + 1;
			}
		};
	}

	public void configDiskCacheEnabled(boolean enabled) {
		diskCacheEnabled = enabled;
	}

	public void configMemoryCacheEnabled(boolean enabled) {
		memoryCacheEnabled = enabled;
	}

	/** Sets the image on an ImageView, or as the background of another view. */
	public <T extends View> void display(T container, String uri) {
		display(container, uri, null);
	}

	public <T extends View> void display(final T container, final String uri, final BitmapLoadCallBack<T> callBack) {
		if (uri == null || uri.length() == 0) {
			wanted.remove(container);
			if (callBack != null) {
				callBack.onLoadFailed(container, uri, null);
			}
			return;
		}
		wanted.put(container, uri);
		Bitmap hit = memoryCacheEnabled ? memory.get(uri) : null;
		if (hit != null && hit.isRecycled()) {
			// A caller recycled a bitmap it was given; load it again.
			memory.remove(uri);
			hit = null;
		}
		if (hit != null) {
			show(container, uri, hit, BitmapLoadFrom.MEMORY_CACHE, callBack);
			return;
		}
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				final BitmapLoadFrom[] from = { BitmapLoadFrom.URI };
				Bitmap b = null;
				try {
					b = load(uri, from);
				} catch (Throwable e) {
					Log.w(TAG, "cannot load " + uri, e);
				}
				final Bitmap bitmap = b;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (!uri.equals(wanted.get(container))) {
							return;
						}
						wanted.remove(container);
						if (bitmap == null) {
							if (callBack != null) {
								callBack.onLoadFailed(container, uri, null);
							}
							return;
						}
						if (memoryCacheEnabled) {
							memory.put(uri, bitmap);
						}
						show(container, uri, bitmap, from[0], callBack);
					}
				});
			}
		});
	}

	private <T extends View> void show(T container, String uri, Bitmap bitmap, BitmapLoadFrom from,
			BitmapLoadCallBack<T> callBack) {
		if (callBack != null) {
			callBack.onLoadCompleted(container, uri, bitmap, config, from);
		} else if (container instanceof ImageView) {
			((ImageView) container).setImageBitmap(bitmap);
		} else {
			container.setBackground(new BitmapDrawable(context.getResources(), bitmap));
		}
	}

	/** Runs on a worker thread; null when the file is not an image. */
	private Bitmap load(String uri, BitmapLoadFrom[] from) throws Exception {
		if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
			return decode(new File(uri.startsWith("file://") ? uri.substring(7) : uri));
		}
		String name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"))).toString(16);
		File file = new File(cacheDir, name);
		if (diskCacheEnabled && file.isFile()) {
			from[0] = BitmapLoadFrom.DISK_CACHE;
			return decode(file);
		}
		File part = new File(cacheDir, name + ".part");
		URLConnection conn = new java.net.URL(uri).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(part);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
		part.renameTo(file);
		Bitmap b = decode(file);
		if (!diskCacheEnabled) {
			file.delete();
		}
		return b;
	}

	/** Decodes a file, halving its size while it is over twice the screen's larger side (at least 2048). */
	private Bitmap decode(File file) {
		if (!file.isFile()) {
			return null;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), o);
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			return null;
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int max = Math.max(2048, 2 * Math.max(dm.widthPixels, dm.heightPixels));
		o.inSampleSize = 1;
		while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > max) {
			o.inSampleSize *= 2;
		}
		o.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), o);
	}
}
