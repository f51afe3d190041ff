/*
 * Builds avatar image URLs on the backend DOMAIN, looked up either by blob key or by nick,
 * optionally followed by imageWidth and imageHeight query parameters.
 */
package com.dradaro.android.nearchat.utils;

public class AvatarUtil {

	public static String getAvatarUrlByBlobKey(String blobKey) {
		return HttpUtils.DOMAIN.concat("blob?blob-key=").concat(blobKey);
	}

	public static String getAvatarUrlByBlobKey(String blobKey, int width, int height) {
		final String blobKeyString = HttpUtils.DOMAIN.concat("blob?blob-key=").concat(blobKey);
		final String widthString = "imageWidth".concat("=").concat(width + "");
		final String heightString = "imageHeight".concat("=").concat(height + "");
		return blobKeyString + "&" + widthString + "&" + heightString;
	}

	public static String getAvatarUrlByNick(String nick) {
		return HttpUtils.DOMAIN.concat("user/avatar?nick=").concat(nick);
	}

	/**
	 * Values are appended unencoded; for example nick sam with 64 by 48 gives DOMAIN plus
	 * user/avatar?nick=sam&imageWidth=64&imageHeight=48.
	 */
	public static String getAvatarUrlByNick(String nick, int width, int height) {
		final String nickString = HttpUtils.DOMAIN.concat("user/avatar?nick=").concat(nick);
		final String widthString = "imageWidth".concat("=").concat(width + "");
		final String heightString = "imageHeight".concat("=").concat(height + "");
		return nickString + "&" + widthString + "&" + heightString;
	}
}
