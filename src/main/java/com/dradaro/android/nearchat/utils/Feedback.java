/*
 * Vibrates the device for 300 ms on a mention or 200 ms on a new message; any other type does
 * nothing.
 */
package com.dradaro.android.nearchat.utils;

import android.content.Context;
import android.os.Vibrator;

public class Feedback {

	public static final int MENTION = 0;
	public static final int NEW_MESSAGE = 1;

	public void vibrate(Context context, int type) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (type == MENTION) {
			vibrator.vibrate(300);
		} else if (type == NEW_MESSAGE) {
			vibrator.vibrate(200);
		}
	}
}
