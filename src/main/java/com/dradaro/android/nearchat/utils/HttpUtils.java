/*
 * Sends form requests to the backend and returns the response body as trimmed text. Every
 * requestData overload funnels into the six-argument one, which prefixes DOMAIN unless told not
 * to, fails fast when no network is connected, builds a fresh short-timeout client and sends the
 * parameters as a GET query or a POST form. Endpoint paths pair with boolean method flags defined
 * below. uploadAvatar first fetches an upload address, then posts a multipart form there with a
 * long-timeout client.
 */
package com.dradaro.android.nearchat.utils;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
	/**
	 * The HTTP method travels as a boolean: true means GET and false means POST, so only these two
	 * are possible.
	 */
	private static final boolean POST = false;
	private static final boolean GET = true;

	/**
	 * DOMAIN: base URL of the backend
	 */
	public static final String DOMAIN = System.getProperty("nearchat.server", "http://chatserver.example/");

	public static final int TIMEOUT_SHORT = 15000;
	public static final int TIMEOUT_LONG = 60000;

	/**
	 * Some Errors...
	 */
	public static final int ERROR_UNKNOWN = 500;

	/**
	 * Builds a new client per request, waiting up to 15000 ms both to connect and between reads of
	 * data.
	 */
	private static DefaultHttpClient getNewHttpClient() {

		HttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		// The default value is infinite.
		int timeoutConnection = TIMEOUT_SHORT;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = TIMEOUT_SHORT;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// Check for stale connections before reusing them
		HttpConnectionParams.setStaleCheckingEnabled(httpParameters, true);

		return new DefaultHttpClient(httpParameters);
	}

	/**
	 * Same as the short client but with 60000 ms timeouts; only uploadAvatar uses it, for the
	 * image post.
	 */
	private static DefaultHttpClient getNewLongHttpClient() {

		HttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		// The default value is infinite.
		int timeoutConnection = TIMEOUT_LONG;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = TIMEOUT_LONG;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// Check for stale connections before reusing them
		HttpConnectionParams.setStaleCheckingEnabled(httpParameters, true);

		return new DefaultHttpClient(httpParameters);
	}

	/**
	 * Wraps a single name and value into a map, e.g. nick=sam, and sends it through the map
	 * overload.
	 */
	public static String requestData(String urlContext, String paramName, String paramValue, boolean httpMethod, Context context) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put(paramName, paramValue);
		return requestData(urlContext, params, httpMethod, context);
	}

	public static String requestData(String urlContext, Map<String, String> parameters, boolean httpMethod, Context context) throws Exception {
		return requestData(urlContext, parameters, httpMethod, false, context);
	}

	public static String requestData(String urlContext, Map<String, String> parameters, boolean httpMethod, boolean gzip, Context context) throws Exception {
		return requestData(urlContext, parameters, httpMethod, gzip, context, true);
	}

	public static String requestData(String urlContext, Map<String, String> parameters, boolean httpMethod, boolean gzip, Context context, boolean putDomain) throws Exception {
		Log.i("HTTP", urlContext);

		String url = null;
		// Endpoint constants carry no leading slash, so DOMAIN needs a trailing one; with
		// putDomain false urlContext must already be a full address.
		if (putDomain) {
			url = DOMAIN.concat(urlContext);
		} else {
			url = urlContext;
		}

		// Throws before any socket work when no network reports CONNECTED; CreateUserTask, for
		// one, catches this and reports it through executeError.
		if (!isNetworkAvailable(context)) {
			throw new NetworkErrorException();
		}

		// gzip is overwritten with false here, so the gzip parameter is never added and bodies are
		// always read as plain text, whatever the caller passed.
		gzip = false;

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// A null map is allowed and sends no parameters.
			if (parameters != null) {
				for (Entry<String, String> p : parameters.entrySet()) {
					nameValuePairs.add(new BasicNameValuePair(p.getKey(), p.getValue()));
				}
			}

			if (gzip) {
				nameValuePairs.add(new BasicNameValuePair("gzip", "true"));
			}

			HttpResponse response = null;

			HttpClient httpclient = getNewHttpClient();

			if (httpMethod == GET) {
				// Pairs are form-encoded in UTF-8, so nick=a b becomes ?nick=a+b; with no pairs
				// the URL still ends in a bare question mark. HashMap iteration decides parameter
				// order.
				HttpGet httpget = new HttpGet(url.concat("?").concat(URLEncodedUtils.format(nameValuePairs, HTTP.UTF_8)));
				response = httpclient.execute(httpget);
			} else if (httpMethod == POST) {
				HttpPost httppost = new HttpPost(url);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				response = httpclient.execute(httppost);
			}

			// The status code is not inspected; whatever body comes back is returned to the
			// caller.
			HttpEntity entity = response.getEntity();

			// Get the response
			InputStream instream = entity.getContent();
			return convertStreamToString(instream, gzip);

		} catch (Exception ex) {
			// ERROR
			throw ex;
		}
	}

	/**
	 * Reads the body line by line, appending a newline after each, then trims; a reply of 0
	 * followed by a newline comes back as "0", which is what Integer.valueOf in CreateUserTask
	 * needs.
	 */
	private static String convertStreamToString(InputStream is, boolean gzip) throws IOException {
		BufferedReader reader = null;

		if (gzip) {
			try {
				// If the stream is not gzip data, construction fails, reader stays null and an
				// empty string is returned after closing the stream.
				reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(is)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			reader = new BufferedReader(new InputStreamReader(is));
		}

		StringBuilder sb = new StringBuilder();
		if (reader != null) {
			String line = null;

			try {
				while ((line = reader.readLine()) != null) {

					sb.append(line.concat("\n"));
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The error is rethrown, and the finally block still closes the stream.
				throw e;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString().trim();
	}

	/**
	 * Returns true as soon as any network reports CONNECTED, and false when the service or its
	 * list is missing.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
			}
		}
		return false;
	}

	/**
	 * DATA
	 */
	public static final String CREATE_USER_URL = "user/new";
	/**
	 * Each path is relative to DOMAIN and pairs with a method flag passed as httpMethod to
	 * requestData.
	 */
	public static final boolean CREATE_USER_METHOD = GET;

	public static final String CHECK_USER_URL = "user/check";
	public static final boolean CHECK_USER_METHOD = GET;

	public static final String GET_USERS_NEAR_URL = "user/barri";
	public static final boolean GET_USERS_NEAR_METHOD = GET;

	public static final String POST_MESSAGE_URL = "chat/put";
	public static final boolean POST_MESSAGE_METHOD = POST;

	public static final String GET_MESSAGES_URL = "chat/get";
	public static final boolean GET_MESSAGES_METHOD = GET;

	public static final String GET_USER_URL = "user/get";
	public static final boolean GET_USER_METHOD = GET;

	public static final String GET_USER_PICTURE_BLOB_URL = "user/getAvatarBlobUrl";
	public static final boolean GET_USER_PICTURE_BLOB_METHOD = GET;

	public static final String PUT_USER_PICTURE_URL = "user/putAvatar";
	public static final boolean PUT_USER_PICTURE_METHOD = POST;

	public static final String UPDATE_USER_PROFILE_URL = "user/edit";
	public static final boolean UPDATE_USER_PROFILE_METHOD = POST;

	/**
	 * Unlike the others this address is absolute, so it forms a valid URL only when requested with
	 * putDomain false.
	 */
	public static final String GET_FOURSQUARE_NEAR_URL = System.getProperty("nearchat.foursquare", "https://api.foursquare.com/v2/venues/explore");
	public static final boolean GET_FOURSQUARE_NEAR_METHOD = GET;

	/**
	 * Two requests in order: a GET whose trimmed body becomes the POST target, then a multipart
	 * form with the image and credentials sent to that address as is, without DOMAIN.
	 */
	public static String uploadAvatar(String urlContext, String nick, String cryptedPassword, String md5, Bitmap bitmap, Context context, String latitude, String longitude)
			throws Exception {

		/** GET BLOB URL **/
		String urlBlob = requestData(GET_USER_PICTURE_BLOB_URL, null, GET_USER_PICTURE_BLOB_METHOD, context);

		String result = null;
		HttpClient httpclient = getNewLongHttpClient();
		HttpPost post = new HttpPost(urlBlob);

		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		if (bitmap != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The bitmap is encoded in memory as JPEG at quality 100, the highest setting, before
			// sending.
			bitmap.compress(CompressFormat.JPEG, 100, bos);
			byte[] data = bos.toByteArray();
			// The file name is the nick, an underscore and the current epoch milliseconds, e.g.
			// sam_123.jpg, so uploads at different moments get different names.
			ByteArrayBody bab = new ByteArrayBody(data, "image/jpeg", nick.concat("_").concat(System.currentTimeMillis() + "").concat(".jpg"));

			entity.addPart("file", bab);
		}

		// Null or empty coordinates are left out of the form rather than sent blank.
		if (latitude != null && !latitude.equals("")) {
			entity.addPart("latitude", new StringBody(latitude));
		}
		if (longitude != null && !longitude.equals("")) {
			entity.addPart("longitude", new StringBody(longitude));
		}
		entity.addPart("nick", new StringBody(nick));
		entity.addPart("password", new StringBody(cryptedPassword));
		entity.addPart("md5", new StringBody(md5));

		post.setEntity(entity);
		HttpResponse s = httpclient.execute(post);
		HttpEntity e = s.getEntity();

		// The body is decoded as UTF-8 and returned whatever the status code.
		result = EntityUtils.toString(e, HTTP.UTF_8);

		Log.i("AVATAR", "Result: " + result);

		return result;

	}
}
