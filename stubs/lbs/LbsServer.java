/*
 * Stand-in for Baidu's LBS servers (cloud search, detail search, reverse geocoding and district
 * search), which can't be had here. A small server on com.sun.net.httpserver, started on
 * 127.0.0.1 by the tests and the example; runs reach it through the Java proxy setting
 * (http.proxyHost/http.proxyPort), so no URL changes. It answers by path, whatever the host:
 *
 *   /cloud/search?q=&tags=             places whose name or tags hold q and that carry every tag
 *   /cloud/detail?uid=                 the place with that uid, status 1 when there is none
 *   /cloud/rgc?location=lat,lng&radius= places within radius metres (1000 by default), nearest first
 *   /district/search?city=&district=   the district (or, without one, the city itself) in that city
 *
 * from the data file it is started with: places (uid, name, tags, lat, lng) and districts (name,
 * city, cityCode, lat, lng). A cloud query must end with the sign over the rest of its query
 * (status 3 otherwise); a missing parameter gives status 2. An unknown district answers not
 * found (status 1) with the city it was asked in, and that city's code and centre when it is known.
 */
package lbs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LbsServer {
	private final HttpServer server;
	private final JSONArray places;
	private final JSONArray districts;

	public LbsServer(File dataFile) throws IOException {
		JSONObject data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		places = data.getJSONArray("places");
		districts = data.getJSONArray("districts");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = params(query);
		JSONObject reply;
		if (path.startsWith("/cloud/") && !signed(query)) {
			reply = status(3, "bad sign");
		} else if (path.equals("/cloud/search")) {
			reply = search(params.getOrDefault("q", ""), params.getOrDefault("tags", ""));
		} else if (path.equals("/cloud/detail")) {
			reply = detail(params.get("uid"));
		} else if (path.equals("/cloud/rgc")) {
			reply = rgc(params.get("location"), params.getOrDefault("radius", "1000"));
		} else if (path.equals("/district/search")) {
			reply = district(params.get("city"), params.get("district"));
		} else {
			send(exchange, 404, new byte[0]);
			return;
		}
		send(exchange, 200, reply.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject search(String q, String tags) {
		JSONArray found = new JSONArray();
		for (int i = 0; i < places.size(); i++) {
			JSONObject place = places.getJSONObject(i);
			List<String> own = Arrays.asList(place.getString("tags").split(" "));
			boolean tagged = tags.trim().isEmpty() || own.containsAll(Arrays.asList(tags.trim().split(" +")));
			if (tagged && (place.getString("name").contains(q) || place.getString("tags").contains(q))) {
				found.add(place(place));
			}
		}
		return status(0, "ok").fluentPut("total", found.size()).fluentPut("places", found);
	}

	private JSONObject detail(String uid) {
		if (uid == null) {
			return status(2, "missing uid");
		}
		for (int i = 0; i < places.size(); i++) {
			if (places.getJSONObject(i).getString("uid").equals(uid)) {
				return status(0, "ok").fluentPut("place", place(places.getJSONObject(i)));
			}
		}
		return status(1, "not found");
	}

	private JSONObject rgc(String location, String radius) {
		String[] point = location == null ? new String[0] : location.split(",");
		if (point.length != 2) {
			return status(2, "missing location");
		}
		double lat = Double.parseDouble(point[0]), lng = Double.parseDouble(point[1]), within = Double.parseDouble(radius);
		List<JSONObject> near = new ArrayList<JSONObject>();
		for (int i = 0; i < places.size(); i++) {
			JSONObject place = places.getJSONObject(i);
			double metres = metres(lat, lng, place.getDoubleValue("lat"), place.getDoubleValue("lng"));
			if (metres <= within) {
				near.add(place(place).fluentPut("metres", metres));
			}
		}
		near.sort(Comparator.comparingDouble(p -> p.getDoubleValue("metres")));
		return status(0, "ok").fluentPut("places", near);
	}

	private JSONObject district(String city, String name) {
		if (city == null) {
			return status(2, "missing city");
		}
		JSONObject asked = find(city, name == null ? city : name);
		if (asked != null) {
			return status(0, "ok").fluentPut("name", asked.getString("name")).fluentPut("city", city)
					.fluentPut("city_code", asked.getIntValue("cityCode")).fluentPut("center", point(asked));
		}
		JSONObject reply = status(1, "not found").fluentPut("city", city);
		JSONObject known = find(city, city);
		return known == null ? reply : reply.fluentPut("city_code", known.getIntValue("cityCode")).fluentPut("center", point(known));
	}

	private JSONObject find(String city, String name) {
		for (int i = 0; i < districts.size(); i++) {
			JSONObject district = districts.getJSONObject(i);
			if (district.getString("city").equals(city) && district.getString("name").equals(name)) {
				return district;
			}
		}
		return null;
	}

	private static JSONObject place(JSONObject place) {
		return new JSONObject().fluentPut("uid", place.getIntValue("uid")).fluentPut("name", place.getString("name"))
				.fluentPut("tags", place.getString("tags")).fluentPut("location", point(place));
	}

	private static JSONObject point(JSONObject entry) {
		return new JSONObject().fluentPut("lat", entry.getDoubleValue("lat")).fluentPut("lng", entry.getDoubleValue("lng"));
	}

	/** Distance on the ground, near enough for a city. */
	private static double metres(double lat1, double lng1, double lat2, double lng2) {
		double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		double y = Math.toRadians(lat2 - lat1);
		return Math.sqrt(x * x + y * y) * 6371000;
	}

	/** True when the query ends with &sign= and the MD5 of what comes before it. */
	private static boolean signed(String query) {
		int at = query == null ? -1 : query.lastIndexOf("&sign=");
		if (at < 0) {
			return false;
		}
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(query.substring(0, at).getBytes(StandardCharsets.UTF_8));
			return query.substring(at + 6).equals(String.format("%032x", new java.math.BigInteger(1, md5)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static JSONObject status(int status, String message) {
		return new JSONObject().fluentPut("status", status).fluentPut("message", message);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
