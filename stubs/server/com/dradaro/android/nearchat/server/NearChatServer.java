/*
 * Replacement of the NearChat server (HttpUtils.DOMAIN), which can't be had here. It answers the
 * app's requests as its tasks read them, from what earlier requests stored in memory: plain-text
 * codes of constants.Response (0 meaning done) or JSON of the app's beans. It listens on the
 * address of the system property nearchat.server, the one the app is pointed at.
 */
package com.dradaro.android.nearchat.server;

import com.dradaro.android.nearchat.bean.ChatMessage;
import com.dradaro.android.nearchat.bean.User;
import com.dradaro.android.nearchat.constants.Response;
import com.dradaro.android.nearchat.utils.BarriUtil;
import com.dradaro.android.nearchat.utils.Md5Util;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NearChatServer {
	private static final Gson GSON = new Gson();
	private static NearChatServer running = null;

	private final String baseUrl;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, double[]> positions = new HashMap<String, double[]>();
	private final List<ChatMessage> messages = new ArrayList<ChatMessage>();
	private final Map<String, byte[]> blobs = new HashMap<String, byte[]>();
	private final Map<String, String> blobTypes = new HashMap<String, String>();
	private final Map<String, String> registrationIds = new HashMap<String, String>();

	private NearChatServer(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Starts the replacement at the address the nearchat.server property names, once.
	 */
	public static synchronized void start() throws IOException {
		if (running == null) {
			String baseUrl = System.getProperty("nearchat.server");
			URI uri = URI.create(baseUrl);
			running = new NearChatServer(baseUrl);
			HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
			server.createContext("/", running::handle);
			server.start();
		}
	}

	/**
	 * The GCM registration id the user's last chat request came with, which a push would go to.
	 */
	public static String registrationIdOf(String nick) {
		return running.registrationIds.get(nick);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("multipart/")) {
				answer(exchange, 200, "text/plain", putAvatar(exchange, contentType));
				return;
			}
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod())) {
				params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			if (path.startsWith("chat/") && users.containsKey(params.get("nick")) && params.containsKey("gcmregisterid")) {
				registrationIds.put(params.get("nick"), params.get("gcmregisterid"));
			}
			if (path.equals("blob") || path.equals("user/avatar")) {
				String key = path.equals("blob") ? params.get("blob-key") : avatarOf(params.get("nick"));
				if (key == null || !blobs.containsKey(key)) {
					answer(exchange, 404, "text/plain", "");
				} else {
					answer(exchange, 200, blobTypes.get(key), blobs.get(key));
				}
				return;
			}
			answer(exchange, 200, "text/plain; charset=UTF-8", String.valueOf(route(path, params)));
		} catch (Exception e) {
			e.printStackTrace();
			answer(exchange, 500, "text/plain", String.valueOf(Response.ERROR_UNKNOWN));
		}
	}

	private Object route(String path, Map<String, String> p) {
		if (path.equals("user/new")) {
			return newUser(p.get("nick"), p.get("password"), p.get("mail"), p.get("md5"));
		} else if (path.equals("user/check")) {
			User user = users.get(p.get("nick"));
			if (user == null) {
				return Response.ERROR_UNKNOWN_USER;
			}
			return user.md5Password.equals(p.get("password")) ? Response.DONE : Response.ERROR_WRONG_PASSWORD;
		} else if (path.equals("user/get")) {
			User user = users.get(p.get("nick"));
			return user == null ? Response.ERROR_UNKNOWN_USER : GSON.toJson(shown(user));
		} else if (path.equals("user/barri")) {
			String barri = barri(p.get("latitude"), p.get("longitude"));
			List<User> near = new ArrayList<User>();
			for (Map.Entry<String, double[]> position : positions.entrySet()) {
				if (BarriUtil.getBarri(position.getValue()[0], position.getValue()[1]).equals(barri)) {
					near.add(shown(users.get(position.getKey())));
				}
			}
			return GSON.toJson(near);
		} else if (path.equals("chat/put")) {
			return putMessage(p);
		} else if (path.equals("chat/get")) {
			return getMessages(p);
		} else if (path.equals("user/edit")) {
			return editUser(p);
		} else if (path.equals("user/getAvatarBlobUrl")) {
			return baseUrl + "user/putAvatar";
		}
		return Response.ERROR_WRONG_PARAM;
	}

	private int newUser(String nick, String password, String mail, String md5) {
		if (nick == null || nick.equals("") || password == null || password.equals("")) {
			return Response.ERROR_MISSING_PARAM;
		}
		if (!Md5Util.encryptMD5WithSafeWord(nick + password).equals(md5)) {
			return Response.ERROR_MD5;
		}
		if (users.containsKey(nick)) {
			return Response.ERROR_NICK_EXISTING;
		}
		for (User user : users.values()) {
			if (mail != null && !mail.equals("") && mail.equals(user.email)) {
				return Response.ERROR_EMAIL_EXISTING;
			}
		}
		User user = new User(nick, password, mail);
		user.date = System.currentTimeMillis();
		users.put(nick, user);
		return Response.DONE;
	}

	private int putMessage(Map<String, String> p) {
		String message = p.get("message");
		if (message == null || message.equals("")) {
			return Response.ERROR_MISSING_MESSAGE;
		}
		User user = authorised(p);
		if (user == null) {
			return Response.ERROR_WRONG_PASSWORD;
		}
		double latitude = Double.parseDouble(p.get("latitude"));
		double longitude = Double.parseDouble(p.get("longitude"));
		if (!Md5Util.encryptMD5WithSafeWord((latitude + longitude) + user.nick + user.md5Password + message).equals(p.get("md5"))) {
			return Response.ERROR_MD5;
		}
		ChatMessage chatMessage = new ChatMessage(user.nick, message, latitude, longitude, p.get("location"));
		chatMessage.roomId = p.get("venue") != null ? p.get("venue") : ChatMessage.ROOM_ID_NEAR;
		messages.add(chatMessage);
		positions.put(user.nick, new double[] { latitude, longitude });
		user.location = p.get("location");
		return Response.DONE;
	}

	private String getMessages(Map<String, String> p) {
		String venue = p.get("venue");
		String barri = barri(p.get("latitude"), p.get("longitude"));
		List<ChatMessage> room = new ArrayList<ChatMessage>();
		for (ChatMessage chatMessage : messages) {
			if (venue != null ? venue.equals(chatMessage.roomId)
					: ChatMessage.ROOM_ID_NEAR.equals(chatMessage.roomId) && barri.equals(chatMessage.barri)) {
				room.add(chatMessage);
			}
		}
		return GSON.toJson(room);
	}

	private int editUser(Map<String, String> p) {
		User user = authorised(p);
		if (user == null) {
			return Response.ERROR_WRONG_PASSWORD;
		}
		User data = GSON.fromJson(p.get("data"), User.class);
		user.bio = data.bio;
		user.phone = data.phone;
		user.facebook = data.facebook;
		user.twitter = data.twitter;
		user.whatsapp = data.whatsapp;
		user.line = data.line;
		user.kik = data.kik;
		user.contactEmail = data.contactEmail;
		return Response.DONE;
	}

	private String putAvatar(final HttpExchange exchange, final String contentType) throws Exception {
		final byte[] body = exchange.getRequestBody().readAllBytes();
		FileItemIterator items = new FileUpload().getItemIterator(new UploadContext() {
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			public String getContentType() {
				return contentType;
			}

			public int getContentLength() {
				return body.length;
			}

			public long contentLength() {
				return body.length;
			}

			public InputStream getInputStream() {
				return new java.io.ByteArrayInputStream(body);
			}
		});
		Map<String, String> p = new HashMap<String, String>();
		byte[] file = null;
		String fileType = null;
		while (items.hasNext()) {
			FileItemStream item = items.next();
			byte[] content = item.openStream().readAllBytes();
			if (item.isFormField()) {
				p.put(item.getFieldName(), new String(content, StandardCharsets.UTF_8));
			} else {
				file = content;
				fileType = item.getContentType();
			}
		}
		User user = authorised(p);
		if (user == null) {
			return String.valueOf(Response.ERROR_WRONG_PASSWORD);
		}
		if (!Md5Util.encryptMD5WithSafeWord(user.nick + user.md5Password).equals(p.get("md5"))) {
			return String.valueOf(Response.ERROR_MD5);
		}
		if (user.avatar != null) {
			blobs.remove(user.avatar);
			blobTypes.remove(user.avatar);
		}
		user.avatar = null;
		if (file != null) {
			user.avatar = UUID.randomUUID().toString();
			blobs.put(user.avatar, file);
			blobTypes.put(user.avatar, fileType);
		}
		return String.valueOf(Response.DONE);
	}

	private User authorised(Map<String, String> p) {
		User user = users.get(p.get("nick"));
		return user != null && user.md5Password.equals(p.get("password")) ? user : null;
	}

	private String avatarOf(String nick) {
		User user = users.get(nick);
		return user == null ? null : user.avatar;
	}

	/**
	 * What others may see of a user: everything but the password.
	 */
	private static User shown(User user) {
		User copy = new User(user);
		copy.md5Password = null;
		return copy;
	}

	private static String barri(String latitude, String longitude) {
		return BarriUtil.getBarri(Double.valueOf(latitude), Double.valueOf(longitude));
	}

	static Map<String, String> parse(String form) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (form != null && !form.equals("")) {
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return params;
	}

	static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
		answer(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
