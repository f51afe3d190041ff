/*
 * Loads the platform fade-in and fade-out animations once into shared static fields;
 * loadAnimations must run before either field is read, and later calls keep the first instances.
 */
package com.dradaro.android.nearchat.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class CommonAnimationsUtil {

	public static Animation fadeIn = null;
	public static Animation fadeOut = null;

	public static void loadAnimations(Context context) {

		if (fadeIn == null) {
			fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		}

		if (fadeOut == null) {
			fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		}
	}
}
