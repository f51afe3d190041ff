/*
 * Names the numeric outcome codes: DONE is 0 and every error is a negative int, so success is code
 * == DONE. NearChatCreateUserActivity compares a DradaroException's errorCode against
 * ERROR_NICK_EXISTING. The numbers are not in declaration order and skip -7 to -9 and -33.
 * ERROR_UNKNOWN stands apart at -500. Each value appears once, so a code names a single failure.
 */
package com.dradaro.android.nearchat.constants;

public final class Response {

	public static final int DONE = 0;
	
	public static final int ERROR_UNKNOWN = -500;
	public static final int ERROR_MD5 = -1;
	public static final int ERROR_MISSING_MESSAGE = -2;
	public static final int ERROR_ALREADY_BANNED = -3;
	public static final int ERROR_LOCALE = -4;
	public static final int ERROR_MISSING_PARAM = -5;
	public static final int ERROR_ADMIN_BAN = -6;
	public static final int ERROR_PARAMETER_KNOWN = -11;
	public static final int ERROR_MISSING_USER = -12;
	public static final int ERROR_SAVING_USER_IMAGE = -13;
	public static final int USER_NOT_ALLOWED_TO_SEND_MESSAGE = -14;
	public static final int ERROR_WRONG_PARAM = -20;
	
	public static final int ERROR_MISSING_AVATAR = -21;
	public static final int ERROR_WRONG_PASSWORD = -10;
	
	public static final int ERROR_UNKNOWN_EMAIL = -15;
	public static final int ERROR_WRONG_NICK_FORMATION = -24;
	public static final int ERROR_UNKNOWN_USER = -22;
	public static final int ERROR_NO_NEW_MESSAGES = -23;
	
	public static final int ERROR_WRONG_RECOVER_PASSWORD_CODE = -16;
	public static final int ERROR_WRONG_ACTIVATION_CODE = -17;
	public static final int ERROR_WRONG_ACTIVATION_EMAIL = -18;
	public static final int ERROR_WRONG_EMAIL_FORMATION = -19;
	public static final int ERROR_NICK_TOO_SHORT = -25;
	public static final int ERROR_NICK_TOO_LONG = -26;
	public static final int ERROR_NICK_EXISTING = -27;
	public static final int ERROR_EMAIL_EXISTING = -28;
	public static final int ERROR_PASSWORD_TOO_SHORT = -29;
	public static final int ERROR_PASSWORD_TOO_LONG = -30;
	
	public static final int ERROR_ALREADY_VOTED = -31;
	public static final int ERROR_MISSING_LAT_LONG = -32;
	public static final int ERROR_MISSING_PASSWORD = -34;
	
	public static final int ERROR_MISSING_MD5 = -35;
	
	/**
	 * Both prefixes end in ": ", so the offending user name or mention is appended directly after
	 * them.
	 */
	public static final String ERROR_EXCEPTION_UNKNOWN_USER = "Unknown user: ";
	public static final String ERROR_EXCEPTION_UNKNOWN_MENTION = "Unexisting mention: ";
}
