/*
 * Replacement of Foursquare's venues/explore, which can't be had here. It reads the venues of
 * stubs/server/venues.tsv (id, name, address, latitude, longitude, likes, people here) and answers
 * as GetNearFoursquareVenuesTask reads it: response.groups[].items[].venue, nearest to the ll
 * parameter first, with its distance in metres, at most limit of them. It listens on the address
 * of the system property nearchat.foursquare, the one the app is pointed at.
 */
package com.dradaro.android.nearchat.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoursquareServer {
	private static final double EARTH_RADIUS_METRES = 6371000;
	private static HttpServer server = null;

	/**
	 * Starts the replacement at the address the nearchat.foursquare property names, once.
	 */
	public static synchronized void start() throws IOException {
		if (server == null) {
			URI uri = URI.create(System.getProperty("nearchat.foursquare"));
			final List<String[]> venues = new ArrayList<String[]>();
			for (String line : Files.readAllLines(Paths.get("stubs/server/venues.tsv"))) {
				venues.add(line.split("\t", -1));
			}
			venues.remove(0);
			server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
			server.createContext(uri.getPath(), exchange -> explore(exchange, venues));
			server.start();
		}
	}

	private static void explore(HttpExchange exchange, List<String[]> venues) throws IOException {
		// Only ll and limit are read; the credentials, version and other parameters Foursquare
		// requires or honours are ignored here.
		Map<String, String> params = NearChatServer.parse(exchange.getRequestURI().getRawQuery());
		String[] ll = params.get("ll").split(",");
		final double latitude = Double.parseDouble(ll[0]);
		final double longitude = Double.parseDouble(ll[1]);
		List<String[]> nearest = new ArrayList<String[]>(venues);
		// Sorted strictly by distance, whereas Foursquare's explore orders its results by its own
		// ranking.
		Collections.sort(nearest, Comparator.comparingDouble(v -> distance(latitude, longitude, v)));
		int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : nearest.size();

		List<Object> items = new ArrayList<Object>();
		for (String[] v : nearest.subList(0, Math.min(limit, nearest.size()))) {
			Map<String, Object> location = new HashMap<String, Object>();
			if (!v[2].equals("")) {
				location.put("address", v[2]);
			}
			location.put("distance", Math.round(distance(latitude, longitude, v)));
			Map<String, Object> venue = new HashMap<String, Object>();
			venue.put("id", v[0]);
			venue.put("name", v[1]);
			venue.put("location", location);
			venue.put("likes", Collections.singletonMap("count", Integer.parseInt(v[5])));
			venue.put("hereNow", Collections.singletonMap("count", Integer.parseInt(v[6])));
			items.add(Collections.singletonMap("venue", venue));
		}
		Map<String, Object> group = Collections.singletonMap("items", items);
		// Only the response object is sent; Foursquare's answers also carry a meta object with the
		// status code.
		Object body = Collections.singletonMap("response", Collections.singletonMap("groups", Collections.singletonList(group)));
		NearChatServer.answer(exchange, 200, "application/json; charset=UTF-8", new Gson().toJson(body));
	}

	/**
	 * Great-circle distance in metres from the point to the venue.
	 */
	private static double distance(double latitude, double longitude, String[] venue) {
		double lat1 = Math.toRadians(latitude);
		double lat2 = Math.toRadians(Double.parseDouble(venue[3]));
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(Double.parseDouble(venue[4]) - longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
	}
}
