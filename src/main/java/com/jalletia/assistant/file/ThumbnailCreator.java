package com.jalletia.assistant.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

/**
 * Makes small bitmaps of pictures, scaled down to fit width x height, and keeps them by path.
 */
public class ThumbnailCreator {
	private final int mWidth;
	private final int mHeight;
	/**
	 * Guarded by this object: the thumbnail thread writes it while the UI thread reads it.
	 */
	private final HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();

	public ThumbnailCreator(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public synchronized Bitmap getCached(String path) {
		return mCache.get(path);
	}

	/**
	 * Decodes the picture at a sample size that keeps it just above the thumbnail size; null
	 * when it is not a picture.
	 */
	public Bitmap createThumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the size, without decoding pixels. The size stays 0 or below when the file
		// cannot be decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Example: a 400 x 300 picture at 52 x 52 halves to 200 x 150 and then 100 x 75. The next
		// step, 50 x 37, is below 52, so sample is 4.
		while (options.outWidth / (sample * 2) >= mWidth
				&& options.outHeight / (sample * 2) >= mHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap != null) {
			// Scaled to exactly width x height, so the aspect ratio is not kept.
			bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
			synchronized (this) {
				mCache.put(path, bitmap);
			}
		}
		return bitmap;
	}
}
