/*
 * Shows images in ImageViews and handles image files on disk. Display goes through one shared,
 * lazily built xUtils BitmapUtils with disk and memory caching. Loaded images can be given rounded
 * corners, or be scaled to a 120dp square and clipped by a nine-patch chat-bubble drawable. File
 * helpers read a file into a Bitmap, produce a .jpg path, recompress a file in place while keeping
 * its EXIF orientation, and rotate a file to match its EXIF orientation. getMaskBitmap and
 * rotateImage recycle the bitmaps they are given, so callers must not use them afterwards.
 */
package com.garlalia.medical.patient.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.util.TypedValue;
import android.widget.ImageView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.Glabel;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.tellabex.utils.BitmapUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
public class BitmapHelper {
	/**
	 * Built on the first getBitmapUtils call. Every later call returns this same instance,
	 * whatever Context it passes.
	 */
	private static BitmapUtils mBitmapUtils = null;

	/**
	 * 获取BitmapUtils
	 * 
	 * @param context
	 * @return
	 */
	public static BitmapUtils getBitmapUtils(Context context) {
		// The cache directory comes from Glabel.IMAGE_CACHE_PATH, and both caches are turned on
		// only when the instance is created.
		if (mBitmapUtils == null) {
			mBitmapUtils = new BitmapUtils(context,
					Glabel.IMAGE_CACHE_PATH);
			mBitmapUtils.configDiskCacheEnabled(true);
			mBitmapUtils.configMemoryCacheEnabled(true);
		}
		return mBitmapUtils;
	}

	/**
	 * 显示一个本地Bitmap
	 * 
	 * @param context
	 * @param imageView
	 * @param url
	 */
	public static void setLocalBitmap(Context context, ImageView imageView,
			String url) {
		BitmapUtils bitmapUtils = BitmapHelper.getBitmapUtils(context);
		bitmapUtils.display(imageView, url);
	}
	
	public static void setLocalMaskBitmap(Context context, ImageView imageView,
			String url, boolean left) {
		// 120dp converted to pixels for this screen, for example 240px at a density of 2.0. Both
		// sides use it, so the image is squashed to a square whatever its aspect ratio.
		float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				120, context.getResources().getDisplayMetrics());
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;			
		Bitmap bitmap = BitmapFactory.decodeFile(url, options);
		Bitmap sourceBitmap = Bitmap.createScaledBitmap(
				bitmap, (int)density, (int)density, false);
		
		// createScaledBitmap hands back the same object when the size already matches. In that
		// case the original must stay alive, because getMaskBitmap still uses it and recycles it
		// itself.
		if(sourceBitmap != bitmap){
			bitmap.recycle();
		}
		
		int maskId = left 
				? R.drawable.chat_left_pic_bg : R.drawable.chat_right_pic_bg;
		Bitmap maskBitmap = BitmapHelper.getMaskBitmap(
				context.getResources(), sourceBitmap, maskId);
		imageView.setImageBitmap(maskBitmap);
	}
	
	/**
	 * 异步加载并设置一个Bitmap
	 * 
	 * @param context
	 * @param imageView
	 * @param url
	 */
	public static void setAsyncBitmap(Context context, final ImageView imageView,
			String url) {
		BitmapUtils bitmapUtils = BitmapHelper.getBitmapUtils(context);
		bitmapUtils.display(imageView, url, new BitmapLoadCallBack<ImageView>() {

			@Override
			public void onLoadCompleted(ImageView container, String uri,
					Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
				// A non-blank tag on the view asks for rounded corners. Otherwise the loaded
				// bitmap is shown as it is.
				if(SysUtils.IsNotBlank(imageView.getTag())){
					imageView.setImageBitmap(GetRoundedCornerBitmap(bitmap));
				} else {
					imageView.setImageBitmap(bitmap);
				}
			}

			@Override
			public void onLoadFailed(ImageView container, String uri,
					Drawable drawable) {
				// On a failed load the tag's trimmed text is handed to setImageByLastName. The
				// null check comes first because toString is called on the tag.
				if (imageView.getTag() != null
						&& SysUtils.IsNotBlank(imageView.getTag())) {
					SysUtils.setImageByLastName(imageView.getTag().toString().trim(),
							imageView);
				}
			}
		});
	}
    
	public static void setAsyncMaskBitmap(final Context context, final ImageView imageView,
			String url, final boolean left) {
		BitmapUtils bitmapUtils = BitmapHelper.getBitmapUtils(context);
		bitmapUtils.display(imageView, url, new BitmapLoadCallBack<ImageView>() {

			@Override
			public void onLoadCompleted(ImageView container, String uri,
					Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
				float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						120, context.getResources().getDisplayMetrics());
				Bitmap sourceBitmap = Bitmap.createScaledBitmap(bitmap, (int)density, (int)density, false);
				// getMaskBitmap recycles its source, and an image already of that size comes back as
				// the loader's cached bitmap itself, so that one is masked from a copy.
				if(sourceBitmap == bitmap){
					sourceBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
				}
				
				int maskId = left 
						? R.drawable.chat_left_pic_bg : R.drawable.chat_right_pic_bg;
				Bitmap maskBitmap = BitmapHelper.getMaskBitmap(
						context.getResources(), sourceBitmap, maskId);
				
				imageView.setImageBitmap(maskBitmap);
			}

			@Override
			public void onLoadFailed(ImageView container, String uri,
					Drawable drawable) {
				if (imageView.getTag() != null
						&& SysUtils.IsNotBlank(imageView.getTag())) {
					SysUtils.setImageByLastName(imageView.getTag().toString().trim(),
							imageView);
				}
			}
		});
	}

	/**
	 * 创建一个带圆角（半径14）的新位图，失败时返回原图。
	 * 
	 * @param bitmap
	 *            原图
	 */
	public static Bitmap GetRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = null;
		try {
			// 创建一个和原图同样大小的透明背景和画布
			output = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			// Only the alpha of this opaque black shape matters. It marks where the source will be
			// kept.
			final int color = 0xff000000;// 色彩
			final Paint paint = new Paint();// 创建空的画笔
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());// 矩形的大小
			final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight()));
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			// The corner radius of 14 is in pixels, not dp, so it looks smaller on denser screens.
			canvas.drawRoundRect(rectF, 14, 14, paint);
			// SRC_IN keeps source pixels only where the rounded rectangle was drawn, which makes
			// the corners transparent. The source bitmap is not recycled.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			final Rect src = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());// 矩形大小
			// 在圆角区域内画上原图
			canvas.drawBitmap(bitmap, src, rect, paint);
		} catch (Exception exception) {
			output = bitmap;
		}
		return output;
	}
	
	public static Bitmap getMaskBitmap(Resources res, Bitmap sourceBitmap, int maskId) {
		// The drawable is decoded from a nine-patch resource. Its chunk tells NinePatchDrawable
		// which areas stretch, so the bubble's edges and tail keep their shape at any size.
		Bitmap chatImageBouble = BitmapFactory.decodeResource(res, maskId);   
		byte[] chunk = chatImageBouble.getNinePatchChunk();
		NinePatchDrawable npDrawable = new NinePatchDrawable(chatImageBouble,chunk, new Rect(), null);
		npDrawable.setBounds(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
		Bitmap maskBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), 
				Bitmap.Config.ARGB_8888);
		
		Canvas desCanvas = new Canvas(maskBitmap);		
		npDrawable.draw(desCanvas);
		
		// The decoded resource can be freed here, since the stretched bubble has already been
		// drawn into maskBitmap.
		chatImageBouble.recycle();
		
		return getMaskBitmap(sourceBitmap, maskBitmap);		
	}
	
	/**
	 * Both inputs must be the same size or larger than the source. The result is a new bitmap, and
	 * both inputs are recycled before it is returned.
	 */
	public static Bitmap getMaskBitmap(Bitmap sourceBitmap, Bitmap maskBitmap) {
		
		// 用遮罩裁剪源图
		Bitmap desBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(),
				sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas destCanvas = new Canvas(desBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// With DST_IN, each source pixel already on the canvas is scaled by the mask's alpha at
		// that point. Only the bubble shape remains.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		destCanvas.drawBitmap(sourceBitmap, 0, 0, null);
		destCanvas.drawBitmap(maskBitmap, 0, 0, paint);
		paint.setXfermode(null);
		
		sourceBitmap.recycle();
		maskBitmap.recycle();		
				
		return desBitmap;
	}
	
	/**
	 * 将sd卡上的图片转化为Bitmap
	 * @param path
	 * @return
	 */
	public static Bitmap getBitmapFromSdCard(String path){
		File file = new File(path);
		// A missing file returns null, and so does any exception while reading or decoding.
		if(file != null && file.exists()){
			InputStream is = null;
			try {
				is = new FileInputStream(file);
				// available() is used as the full file length, so the whole file is read into one
				// array before being decoded.
				int length = is.available();
				byte[] data = new byte[length];
				is.read(data);
				Bitmap bm = BitmapUtil.Bytes2Bimap(data);
				return bm;
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				try {
					if(is != null){
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
    /**
     * Returns null for an empty name, a missing file, or a file that cannot be decoded. The
     * extension check ignores case.
     */
    public static String toJpg(Context context, String fileName) throws IOException {
        String destFile = null;
        if(fileName == null || "".equals(fileName))
            return destFile;
        File file = null;
        file = new File(fileName);
        if(file.exists() == false)
            return destFile;
        //判断图片是否是jpg
        String fileNameLower = fileName.toLowerCase();        
        // A .jpg file is returned unchanged, and a .jpeg file is handed to
        // FileUtils.renameJpegToJpg for renaming only.
        if(fileNameLower.endsWith(".jpg") == true) {
        	destFile = fileName;
        }else {
        	if(fileNameLower.endsWith(".jpeg") == true){
            	//如果是jpeg，直接修改文件名，不需要转换图片
                destFile = FileUtils.renameJpegToJpg(context, fileName);
            }else{
            	//如果是png等其他格式，先转成位图，再转换成jpg文件
            	Bitmap bitmap = BitmapFactory.decodeFile(fileName);
            	if(bitmap == null)
            		return destFile;
            	// Only the last extension is dropped, because the class excludes "/" and "." and
            	// the match must reach the end. "/sdcard/a.png" becomes "/sdcard/a.jpg", and
            	// "dir.v2/file" becomes "dir.v2/file.jpg". The source file is left in place.
            	String destFileName = fileName.replaceFirst("\\.[^./]*$", "") + ".jpg";
	            FileOutputStream fos = new FileOutputStream(destFileName);
	            // Quality 100 keeps the least compression loss when turning PNG or other formats
	            // into JPEG.
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	            fos.flush();
	            fos.close();
	            bitmap.recycle();
	            destFile = destFileName;
            } 
        }
        return destFile;
    }
    
    public static void compressBitmap(String fileName, int quality){
        File file = new File(fileName);
        if(file.exists() == false)
            return;
        //压缩照片
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        if(null != bitmap) {
            try{
            	// The orientation is read before the file is overwritten, because Bitmap.compress
            	// writes no EXIF data. It is copied back into the new file afterwards.
            	ExifInterface exifInterface = new ExifInterface(fileName);
	            FileOutputStream fos = new FileOutputStream(file);
	            // The ".png" check is case-sensitive. PNG output ignores quality, so only JPEG
	            // output is actually recompressed.
	            bitmap.compress(fileName.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 
	            		quality, fos);
	            fos.flush();
	            fos.close();
	            bitmap.recycle();
	            
	            ExifInterface exifInterface2 = new ExifInterface(fileName);
	            exifInterface2.setAttribute(ExifInterface.TAG_ORIENTATION, exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
	            exifInterface2.saveAttributes();
            }catch(IOException ioe){
            	ioe.printStackTrace();
            }
        }
    }
    
    public static void horizontalBitmap(String fileName, int quality) throws IOException {
        File file = new File(fileName);
        if(file.exists() == false)
            return;
        //按Exif方向旋转照片
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        ExifInterface exif = new ExifInterface(fileName);
        // Only the three pure rotations are handled. Normal, missing, and mirrored orientations go
        // to default, which frees the bitmap and leaves the file untouched.
        int rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);  
        switch (rotate) {  
            case ExifInterface.ORIENTATION_ROTATE_90: {  
           		bitmap = rotateImage(bitmap, 90);  
           		break;
            }  
            case ExifInterface.ORIENTATION_ROTATE_180: {  
           		bitmap = rotateImage(bitmap, 180);  
           		break;
            }  
            case ExifInterface.ORIENTATION_ROTATE_270: {  
           		bitmap = rotateImage(bitmap, 270);  
           		break;
            }  
            default:
            	bitmap.recycle();
                return;
        }  
        if(bitmap != null) {
             // The rotated pixels overwrite the file itself. Because compress writes no EXIF, the
             // old orientation tag is gone and viewers will not rotate the image a second time.
             FileOutputStream fos = new FileOutputStream(file);
	            bitmap.compress(fileName.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 
	            		quality, fos);
	            fos.flush();
	            fos.close();
	            bitmap.recycle();
        }
    }  
    
    /**
     * Makes a new rotated and filtered bitmap and recycles the input, so callers must use only the
     * returned bitmap.
     */
    private static Bitmap rotateImage(Bitmap bitmap, int rotateDegree) {  
        Matrix matrix = new Matrix();  
        matrix.postRotate(rotateDegree);  
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);  
        bitmap.recycle();
        return rotatedBitmap;  
    }  
    
    /**
     * Checks the extension without regard to case against png, jpg, jpeg and gif only. The file
     * itself is never opened.
     */
    public static boolean isImagePath(String path) {
    	path = path.toLowerCase();
    	return (path.endsWith(".png") || path.endsWith(".jpg") 
    			|| path.endsWith(".jpeg") || path.endsWith(".gif"));
    }
}
