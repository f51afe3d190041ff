/*
 * Decodes an image from a content Uri in two passes over fresh streams: one reads only its size,
 * the next reads its pixels at the sample size chosen between them.
 */
package com.dradaro.android.nearchat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

	/**
	 * Decodes the image at uri, halving it while both sides stay at least the requested size.
	 */
	public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(context, uri, options);

		options.inSampleSize = 1;
		// The factor doubles while both halved sides still reach the target: 1000x800 with a
		// 200x200 target goes 1, 2, 4 and stops there, since 1000/8 is 125, so about 250x200 is
		// decoded.
		while (options.outWidth / (options.inSampleSize * 2) >= reqWidth && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return decode(context, uri, options);
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
