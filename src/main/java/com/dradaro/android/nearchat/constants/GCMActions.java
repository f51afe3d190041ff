/*
 * Short string codes naming GCM actions: profile update, area message, venue message.
 */
package com.dradaro.android.nearchat.constants;

public class GCMActions {
	public static final String USER_UPDATED_PROFILE = "uup";
	public static final String MESSAGE_SENT_IN_YOUR_AREA = "m";
	public static final String MESSAGE_SENT_IN_YOUR_VENUE = "v";
}
