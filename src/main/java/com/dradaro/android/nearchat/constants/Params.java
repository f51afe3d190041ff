/*
 * Collects the string keys under which user, contact, location, venue, message and image fields
 * are named, so code that reads or writes such a field can share one literal. The class is final
 * and holds only static constants, so it needs no instance. Some values differ from their constant
 * names, so code that matches raw keys must use the value.
 */
package com.dradaro.android.nearchat.constants;

public final class Params {
	public static final String MAIL = "mail";
	public static final String NICK = "nick";
	public static final String PASSWORD = "password";
	public static final String FACEBOOK = "facebook";
	public static final String TWITTER = "twitter";
	public static final String KIK = "kik";
	public static final String AVATAR = "avatar";
	public static final String GCM_REGISTER_ID = "gcmregisterid";
	public static final String BIO = "bio";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String LOCATION = "location";
	/**
	 * The value is "venue", not "venueId"; FOURSQUARE_VENUE_NAME below uses "venueName".
	 */
	public static final String FOURSQUARE_VENUE_ID = "venue";
	public static final String FOURSQUARE_VENUE_NAME = "venueName";
	public static final String MD5 = "md5";
	public static final String CACHE = "cache";
	public static final String DATA = "data";
	public static final String BARRI = "barri";
	public static final String MESSAGE = "message";
	public static final String PHONE = "phone";
	public static final String CONTACTEMAIL = "contactEmail";
	public static final String LINE = "line";
	public static final String WHATSAPP = "whatsapp";
	public static final String CREATION = "creation";
	public static final String DATE = "date";
	public static final String IMAGE_HEIGHT = "imageHeight";
	public static final String IMAGE_WIDTH = "imageWidth";

}
