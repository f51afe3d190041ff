/*
 * Integer tags handed to a task and echoed back in executeOk or executeError, so one launcher can
 * tell which request finished; two constants sharing a value would make their results
 * indistinguishable. The tens digit groups related requests.
 */
package com.dradaro.android.nearchat.task.base;

public class DradaroRequestIDs {

	public static final int REQUEST_CREATE_USER = 31;
	public static final int REQUEST_CHECK_USER = 32;
	public static final int REQUEST_GET_USER = 33;
	public static final int REQUEST_UPLOAD_USER_PICTURE = 34;
	public static final int REQUEST_UPDATE_PROFILE_USER = 35;

	public static final int REQUEST_GOOGLE_ADDRESS = 21;
	public static final int REQUEST_GOOGLE_CLOUD_MESSAGING = 22;

	public static final int REQUEST_GET_MESSAGES_WITH_SCROLL = 41;
	public static final int REQUEST_GET_MESSAGES_WITHOUT_SCROLL = 42;
	public static final int REQUEST_POST_MESSAGE = 43;

	public static final int REQUEST_GET_USERS_NEAR = 44;
	public static final int REQUEST_GET_FOURSQUARE_VENUES_NEAR = 45;

	public static final int REQUEST_WAIT = 51;
}
