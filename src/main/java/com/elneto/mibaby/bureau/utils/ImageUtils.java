/*
 * Shrinks a picture for sending by decoding it at a reduced sample size and re-encoding it as a
 * JPEG in the app cache. The file is named by the hash of the source path, so one source always
 * maps to one cache file.
 */
package com.elneto.mibaby.bureau.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elneto.mibaby.bureau.chatui.video.util.ImageCache;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils {

	/**
	 * Longest side of a scaled image, in pixels.
	 */
	private static final int MAX_SIDE = 1280;

	/**
	 * Writes a JPEG copy of the image, subsampled by powers of two until its longest side is at
	 * most MAX_SIDE, into the cache folder and returns its path. A file that does not decode as an
	 * image, or a failed write, gives back the original path.
	 */
	public static String getScaledImage(Context context, String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// A bounds-only pass that fills outWidth and outHeight without loading pixels; they are
		// not positive when the file does not decode.
		BitmapFactory.decodeFile(path, opts);
		int side = Math.max(opts.outWidth, opts.outHeight);
		if (side <= 0)
			return path;
		int sample = 1;
		// Doubles until the side fits: a 4000 px side tries 4000, 2000, then 1000, giving sample
		// 4.
		while (side / sample > MAX_SIDE)
			sample *= 2;
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		if (bmp == null)
			return path;
		File out = new File(context.getCacheDir(), ImageCache.hashKeyForDisk(path) + ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(out);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			} finally {
				fos.close();
				bmp.recycle();
			}
			return out.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return path;
		}
	}
}
