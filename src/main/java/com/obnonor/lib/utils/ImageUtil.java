/*
 * Converts images between encoded bytes, Bitmap and Drawable, and scales them. Byte arrays are
 * decoded, then scaled so the longer side equals a maximum size. Images from a path or URL are
 * decoded twice: first only for dimensions, to pick a power-of-two sample size, and then for
 * pixels, before being stretched to the requested size. loadBitmap serves both passes, reading a
 * network stream for http and https addresses and a file otherwise.
 */
package com.obnonor.lib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageUtil {

	/**
	 * Encodes as PNG, which is lossless, so the quality argument has no effect.
	 */
	public static byte[] Bitmap2Bytes(Bitmap image) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	public static Bitmap Bytes2Bitmap(byte[] byteArray, int offset, int byteLength) {
		// An empty array returns null without calling the decoder.
		if (byteArray.length != 0) {
			return BitmapFactory.decodeByteArray(byteArray, offset, byteLength);
		}
		return null;
	}
	
	public static Bitmap Bytes2Bitmap(byte[] byteArray) {
		return Bytes2Bitmap(byteArray, 0, byteArray.length);
	}

	public static Bitmap Bytes2Bitmap(byte[] byteArray, int maxSize) {
		Bitmap image = Bytes2Bitmap(byteArray);
		if (image != null) {
			int width, height;
			// The longer side becomes maxSize and the other keeps the ratio: 1920x1080 with
			// maxSize 640 gives 640x360. A square image takes the portrait branch and gets maxSize
			// on both sides. Smaller images are scaled up too.
			boolean isLandscape = (image.getWidth() > image.getHeight());
			if (isLandscape) {
				width = maxSize;
				height = (int)Math.round((double)maxSize * image.getHeight() / image.getWidth());
			} else {
				height = maxSize;
				width = (int)Math.round((double)maxSize * image.getWidth() / image.getHeight());
			}
			return ResizeBitmap(image, width, height);
		} else {
			return image;
		}
	}

	public static Bitmap Bytes2Bitmap(byte[] byteArray, int maxSize, boolean forceResize) {
		if (!forceResize) {
			Bitmap image = Bytes2Bitmap(byteArray);
			// Returned unscaled only when both sides are below maxSize; otherwise the bytes are
			// decoded again and scaled.
			if (image == null || ((image.getWidth() < maxSize) && (image.getHeight() < maxSize))) {
				return image;
			}
		}
		return Bytes2Bitmap(byteArray, maxSize);
	}

	public static Bitmap DrawableToBitmap(Drawable drawable) {

		Bitmap bitmap;
		Bitmap.Config config;

		// Non-opaque drawables need an alpha channel, so they get ARGB_8888; opaque ones use the
		// smaller RGB_565.
		if (drawable.getOpacity() != PixelFormat.OPAQUE)
			config = Bitmap.Config.ARGB_8888;
		else
			config = Bitmap.Config.RGB_565;

		bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config);

		// convert the drawable to a bitmap
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	public static Drawable BitmapToDrawable(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(bitmap);
	}

	/*
	 * Scale a bitmap to the given width and height.
	 */
	public static Bitmap ResizeBitmap(Bitmap image, int newWidth, int newHeight) {
		Bitmap result;
		int width = image.getWidth();
		int height = image.getHeight();

		// calculate the scale 
		float scaleWidth = ((float)newWidth) / width;
		float scaleHeight = ((float)newHeight) / height;

		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);
		// Width and height are scaled separately, so the aspect ratio can change; filtering is
		// off.
		result = Bitmap.createBitmap(image, 0, 0, width, height, matrix, false);

		return result;
	}

	/*
	 * Get a thumbnail bitmap of an image. Resize if it is too large.
	 */
	public static Bitmap ResizeBitmap(String imagePath, int width, int height) {
		return ResizeBitmap(imagePath, width, height, false);
	}
	
	/*
	 * Get a thumbnail bitmap of an image. Resize if it is too large.
	 */
	public static Bitmap ResizeBitmap(String imagePath, int width, int height, boolean justDecode) {
		LogUtil.e("ResizeBitmap", imagePath);
		Bitmap image;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		loadBitmap(imagePath, options);

		// Unknown dimensions, for example when the bounds pass failed, fall back to a sample size
		// of 4.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			options.inSampleSize = 4;
		} else {
			LogUtil.e("ResizeBitmap", "outWidth " + options.outWidth  + " outHeight " + options.outHeight);
			int w = options.outWidth, h = options.outHeight;
			int inSampleSize = 1;
			// Halves until both sides fit: 4000x3000 into 800x600 goes to 2000x1500, then
			// 1000x750, then 500x375, giving a sample size of 8.
			while (w > width || h > height) {
				inSampleSize *= 2;
				w /= 2;
				h /= 2;
			}
			options.inSampleSize = inSampleSize;
		}
		LogUtil.e("ResizeBitmap", "inSampleSize " + options.inSampleSize);
		options.inJustDecodeBounds = false;
		options.outWidth = 0;
		options.outHeight = 0;
		// The second pass decodes pixels at the chosen sample size; for a URL the stream is opened
		// again.
		Bitmap bm = loadBitmap(imagePath, options);

		if(justDecode){
			return bm;
		} else if (bm != null) {
			// Stretches the sampled bitmap to exactly width by height, so the 500x375 example is
			// scaled up to 800x600.
			image = ResizeBitmap(bm, width, height);
		} else {
			image = null;
		}
		return image;
	}

	/*
	 * Get a thumbnail drawable of an image. Resize if it is too large.
	 */
	public static Drawable ResizeDrawable(String imagePath, int width, int height) {
		return ResizeDrawable(imagePath, width, height, false);
	}
	
	/*
	 * Get a thumbnail drawable of an image. Resize if it is too large.
	 */
	public static Drawable ResizeDrawable(String imagePath, int width, int height, boolean justDecode){
		return BitmapToDrawable(ResizeBitmap(imagePath, width, height, justDecode));
	}

	/**
	 * With inJustDecodeBounds set, decoding returns null but fills the options' outWidth and
	 * outHeight. Any exception is logged and gives null, and the network stream is closed even
	 * when decoding throws.
	 */
	private static Bitmap loadBitmap(String url, BitmapFactory.Options options) {
		Bitmap bm = null;

		if (url.startsWith("http://") || url.startsWith("https://")) {
			try {
				InputStream is = UrlUtil.getInputStream(url);
				if (is != null) {
					try {
						bm = BitmapFactory.decodeStream(is, null, options);
					} finally {
						is.close();
					}
				} else {
					LogUtil.e("Unable to open InputStream: " + url);
				}
			} catch (Exception e) {
				LogUtil.e("ImageLoadTask", e.toString());
			}
		} else {
			try {
				bm = BitmapFactory.decodeFile(url, options);
			} catch (Exception e) {
				LogUtil.e("ImageLoadTask", e.toString());
			}
		}

		return bm;
	}
}
