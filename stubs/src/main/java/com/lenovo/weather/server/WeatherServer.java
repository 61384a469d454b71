/*
 * Stand-in for the maker's weather server: a small HTTP server on 127.0.0.1 that answers the
 * weather SDK stand-in (com.lenovo.weather) from a data file, read again on every request so a
 * test or a user can change it. The file holds {"cities":[{"id","name","descriptor","timeZone"
 * (hours),"lat","lon","current" (degrees C),"days":[one object a day from today, with weatherIdDay,
 * weatherIdNight, weatherDay, weatherNight, maxTemperature, minTemperature, windDirectionDay/Night,
 * windPowerDay/Night]}]}. stubs/weather-server.json is an example.
 *   GET /forecast?cityId=  the city's days, dated from today (noon in the city's zone, epoch s)
 *   GET /current?cityId=   {"temperature"}
 *   GET /search?name=      cities whose name or descriptor contains the text
 *   GET /locate?lat=&lon=  the cities within 200 km, nearest first
 * start() points the SDK's setting (HttpHelper.SERVER_PROPERTY) at it.
 */
package com.lenovo.weather.server;

import com.lenovo.weather.net.HttpHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class WeatherServer implements HttpHandler {
	private final File dataFile;
	private HttpServer server;

	public WeatherServer(File dataFile) {
		this.dataFile = dataFile;
	}

	public static WeatherServer start(File dataFile) throws IOException {
		WeatherServer ws = new WeatherServer(dataFile);
		ws.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ws.server.createContext("/", ws);
		ws.server.start();
		System.setProperty(HttpHelper.SERVER_PROPERTY, ws.getUrl());
		return ws;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			body = answer(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
			if (body == null) {
				status = 404;
				body = "{}";
			}
		} catch (JSONException | RuntimeException e) {
			status = 500;
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private String answer(String path, Map<String, String> q) throws IOException, JSONException {
		JSONArray cities = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
				.getJSONArray("cities");
		if ("/search".equals(path) || "/locate".equals(path)) {
			List<JSONObject> found = new ArrayList<JSONObject>();
			List<Double> distances = new ArrayList<Double>();
			for (int i = 0; i < cities.length(); i++) {
				JSONObject c = cities.getJSONObject(i);
				if ("/search".equals(path)) {
					String key = String.valueOf(q.get("name")).toLowerCase(Locale.ROOT);
					if ((c.getString("name") + " " + c.optString("descriptor")).toLowerCase(Locale.ROOT).contains(key)) {
						found.add(c);
					}
				} else {
					double d = distanceKm(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")),
							c.getDouble("lat"), c.getDouble("lon"));
					int at = 0;
					while (at < distances.size() && distances.get(at) <= d) {
						at++;
					}
					if (d <= 200) {
						distances.add(at, d);
						found.add(at, c);
					}
				}
			}
			JSONArray out = new JSONArray();
			for (JSONObject c : found) {
				out.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))
						.put("timeZone", c.getInt("timeZone")).put("descriptor", c.optString("descriptor")));
			}
			return out.toString();
		}
		JSONObject city = null;
		for (int i = 0; i < cities.length(); i++) {
			if (cities.getJSONObject(i).getString("id").equals(q.get("cityId"))) {
				city = cities.getJSONObject(i);
			}
		}
		if (city == null) {
			return null;
		}
		if ("/current".equals(path)) {
			return city.has("current") ? new JSONObject().put("temperature", city.getString("current")).toString() : null;
		}
		if (!"/forecast".equals(path)) {
			return null;
		}
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", city.getInt("timeZone"))));
		day.set(Calendar.HOUR_OF_DAY, 12);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		JSONArray days = city.getJSONArray("days");
		JSONArray out = new JSONArray();
		for (int i = 0; i < days.length(); i++) {
			JSONObject d = new JSONObject(days.getJSONObject(i).toString());
			d.put("epochDate", day.getTimeInMillis() / 1000);
			d.put("publishTime", dataFile.lastModified() / 1000);
			out.put(d);
			day.add(Calendar.DATE, 1);
		}
		return out.toString();
	}

	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
