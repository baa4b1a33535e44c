/*
 * Converts between Drawable, Bitmap and encoded byte arrays, scales bitmaps to fit a width and
 * height limit, and turns NV21 camera frames into scaled bitmaps. Byte input is decoded through
 * getBitmap(byte[]), bitmaps are encoded as JPEG by getBytes or toBytes, and all the FullWidth
 * overloads end in getBitmapFullWidth(Bitmap, int, int). Most methods are static synchronized on
 * the class lock, so decoding and scaling from several threads run one at a time.
 * getBitmapFullWidth recycles its input, so a bitmap passed to it, directly or through a Drawable,
 * can't be drawn afterwards.
 */
package com.QuareTo.integrate.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.guo.android_extend.java.ExtByteArrayOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ImageUtil {
	
	/**
	 * A BitmapDrawable hands back its own bitmap; any other drawable is painted into a new bitmap
	 * of its intrinsic size, which must be positive for createBitmap to succeed.
	 */
	public static Bitmap getBitmap(Drawable drawable){
		if(drawable instanceof BitmapDrawable){
			BitmapDrawable bd = (BitmapDrawable) drawable;
			return bd.getBitmap();
		}else{
			// 取 drawable 的长宽
			int w = drawable.getIntrinsicWidth();
			int h = drawable.getIntrinsicHeight();
			 
			// 取 drawable 的颜色格式
			Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888
			                         : Config.RGB_565;
			// 建立对应 Bitmap
			Bitmap bitmap = Bitmap.createBitmap(w, h, config);
			// 建立对应 Bitmap 的画布
			Canvas canvas = new Canvas(bitmap);
			// Bounds are set before drawing so the drawable fills exactly the new bitmap.
			drawable.setBounds(0, 0, w, h);
			// 把 drawable 内容画到画布中
			drawable.draw(canvas);
			
			return bitmap;
		}
	}
	
public synchronized static byte[] getBytes(Bitmap bitmap) {  
	        byte[] result = null;  
	        if (bitmap == null) {  
	            return result;  
	        }
	        
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	        // Quality 100 keeps the most detail; toBytes defaults to 50 for smaller output.
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
	        result = baos.toByteArray();
	        
	        return result;  
	    }
	
	public synchronized static byte[] getBytes(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		
		// drawableToBitmap yields null for anything but a BitmapDrawable, so other drawables give
		// null here instead of being rendered as getBitmap(Drawable) would.
		return getBytes(ImageUtil.drawableToBitmap(drawable));
	}

	public synchronized static Drawable getDrawable(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}

	public synchronized static Drawable getDrawable(byte[] bytes) {
		return getDrawable(getBitmap(bytes));
	}

	public synchronized static Bitmap getBitmap(byte[] data) {
		Bitmap bitmap = null;
		if (data != null && data.length > 0) {
			BitmapFactory.Options opts = new Options();
			// inPurgeable and inInputShareable let older Android releases free the pixel memory
			// and decode again from data; newer releases ignore them.
			opts.inPurgeable = true;
			opts.inJustDecodeBounds = false;
			opts.inInputShareable = true;
			try {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
					opts);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError outE) {
				outE.printStackTrace();
			}
		}
		return bitmap;
	}

	public synchronized static Bitmap getBitmap(byte[] data, int inSampleSize) {
		Bitmap bitmap = null;
		// Values of 0 or below become 1, meaning full size; for example 4 decodes a 1600x1200
		// image as 400x300. Unlike getBitmap(byte[]), decode errors here are not caught.
		if(inSampleSize <= 1){
			inSampleSize = 1;
		}
		
		if (data != null && data.length > 0) {
			BitmapFactory.Options opts = new Options();
			opts.inPurgeable = true;
			opts.inJustDecodeBounds = false;
			opts.inInputShareable = true;
			opts.inSampleSize = inSampleSize;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		}
		
		return bitmap;
	}

	/**
	 * Copies the region starting at (x, y); x + width and y + height must lie inside the bitmap,
	 * or createBitmap throws.
	 */
	public synchronized static Bitmap screenShot(Bitmap bitmap, int x, int y, int width,
			int height) {
		return Bitmap
				.createBitmap(bitmap, x, y, width, height);
	}
	
	public synchronized static Drawable getDrawableFullWidth(byte[] bytes, int width, int height){
		return getDrawableFullWidth(getBitmap(bytes), width, height);
	}
	
	public synchronized static Drawable getDrawableFullWidth(Drawable drawable, int width, int height){
		return getDrawableFullWidth(drawableToBitmap(drawable), width, height);
	}
	
	public synchronized static Drawable getDrawableFullWidth(Bitmap bitmap, int fixwidth,
			int maxHeight) {
		return bitmapToDrawable(getBitmapFullWidth(bitmap, fixwidth, maxHeight));
	}
	
	public synchronized static Bitmap getBitmapFullWidth(byte[] bytes, int width, int height){
		return getBitmapFullWidth(getBitmap(bytes), width, height);
	}
	
	public synchronized static Bitmap getBitmapFullWidth(Drawable drawable, int width, int height){
		return getBitmapFullWidth(drawableToBitmap(drawable), width, height);
	}

	/**
	 * Scales to fixedwidth unless that would exceed maxheight, in which case the height is capped
	 * and the width follows. For example 1280x720 into 640/360 gives scale 0.5 and 640x360;
	 * 1000x1000 would be 640 high, so scale becomes 0.36 and the result is 360x360. Null input
	 * returns null.
	 */
	public synchronized static Bitmap getBitmapFullWidth(Bitmap bitmap, int fixedwidth,
			int maxheight) {
		Bitmap bmpTemp = null;
		
		if(bitmap != null){
			int bmpWidth = bitmap.getWidth();
			int bmpHeight = bitmap.getHeight();
			float scale = ((float) fixedwidth) / bmpWidth;
			int newHeight = 0;
			int newWidth = 0;
			if (bmpHeight * scale > maxheight) {
				scale = ((float) maxheight) / bmpHeight;
				newHeight = maxheight;
				newWidth = (int) (bmpWidth * scale);
			} else {
				newWidth = fixedwidth;
				newHeight = (int) (bmpHeight * scale);
			}
			bmpTemp = Bitmap.createBitmap(newWidth, newHeight, Config.ARGB_8888);
			Rect srcRect = new Rect(0, 0, bmpWidth, bmpHeight);
			Rect dstRect = new Rect(0, 0, newWidth, newHeight);
			Canvas c = new Canvas(bmpTemp);
			c.drawBitmap(bitmap, srcRect, dstRect, null);
			c.save(Canvas.ALL_SAVE_FLAG);
			c.restore();
			// The source is recycled once copied, so a bitmap taken from a BitmapDrawable leaves
			// that drawable unusable as well.
			bitmap.recycle();
		}
		
		return bmpTemp;
	}

	/**
	 * Unlike getBitmap(Drawable), returns null instead of rendering when the drawable is not a
	 * BitmapDrawable.
	 */
	public synchronized static Bitmap drawableToBitmap(Drawable drawable) {
    Bitmap bm = null;
    if(drawable instanceof BitmapDrawable){
        BitmapDrawable bd = (BitmapDrawable)drawable;
        bm = bd.getBitmap();
    }
    return bm;
}

	public synchronized static Drawable bitmapToDrawable(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}
	
	public static void setDrawable(int type, TextView tv, Drawable drawable){
		// setCompoundDrawables draws nothing without bounds, so the drawable is sized to its
		// minimum width and height first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		// type selects the side: 0 left, 1 top, 2 right, 3 bottom; any other value leaves the
		// TextView unchanged.
		switch (type) {
		case 0:
			tv.setCompoundDrawables(drawable, null, null, null);
			break;
		case 1:
			tv.setCompoundDrawables(null, drawable, null, null);
			break;
		case 2:
			tv.setCompoundDrawables(null, null, drawable, null);
			break;
		case 3:
			tv.setCompoundDrawables(null, null, null, drawable);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns a new bitmap turned by 90 degrees with width and height swapped, for example 640x360
	 * becomes 360x640; the input is not recycled.
	 */
	public static Bitmap toturn(Bitmap img) {
		Matrix matrix = new Matrix();
		matrix.postRotate(90); /*翻转90度*/
		int width = img.getWidth();
		int height = img.getHeight();
		img = Bitmap.createBitmap(img, 0, 0, width, height, matrix, true);
		return img;
	}
	
	public static byte[] toBytes(Bitmap bitmap){
		// Defaults to JPEG at quality 50; exceptions during compression are printed and give null.
		return toBytes(bitmap, CompressFormat.JPEG, 50);
	}
	
	public static byte[] toBytes(Bitmap newBitmap, CompressFormat format, int quality){
		byte[] bytes = null;
		try{
		ByteArrayOutputStream 	ops = new ByteArrayOutputStream();
		newBitmap.compress(format, quality, ops);
		if (newBitmap.isRecycled()) {
			newBitmap.recycle();
		}
		bytes = ops.toByteArray();
		}catch(Exception e){
			e.printStackTrace();
		}
		return bytes;
	}
	
	/**
	 * data must be an NV21 frame of width x height, which is width*height*3/2 bytes. It passes
	 * through JPEG at quality 50, then is fitted to width 640 with height at most 360.
	 */
	public static Bitmap getYBitmap(byte[] data, int width, int height) {
		YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height,null);		 
		ExtByteArrayOutputStream ops = new ExtByteArrayOutputStream();
		Rect rect = new Rect(0,0,width,height);
		yuv.compressToJpeg(rect, 50, ops);
		// The JPEG buffer is decoded at full frame size; getBitmapFullWidth then recycles that
		// decoded bitmap and only the scaled copy is returned.
		Bitmap bmp = BitmapFactory.decodeByteArray(ops.getByteArray(), 0, ops.getByteArray().length);
		try {
			ops.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ImageUtil.getBitmapFullWidth(bmp, 640, 360);
	}
}
