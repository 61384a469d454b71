/*
 * Stand-in for the maker's header image service: a small HTTP server on 127.0.0.1 that serves the
 * images in its folder, one a day, named <yyyy-MM-dd>.png.
 *   GET /bless/homepage/getThreeDatas?pkgName=&dpi=  a JSON array of three entries, for today and
 *       the next two days: dateKey, expireTime (the end of that day), and imageUrl and md5 of the
 *       day's image, or an empty imageUrl when the folder holds none for that day
 *   GET /image/<name>  the image file
 * start() points the setting that HomepageRequest reads (HOST_PROPERTY) at it.
 */
package com.lenovo.webservice.server;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HomepageServer implements HttpHandler {
	public static final String HOST_PROPERTY = "com.lenovo.webservice.host";

	private final File folder;
	private HttpServer server;
	private int listRequests;

	private HomepageServer(File folder) {
		this.folder = folder;
	}

	public static HomepageServer start(File folder) throws IOException {
		HomepageServer hs = new HomepageServer(folder);
		hs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hs.server.createContext("/", hs);
		hs.server.start();
		System.setProperty(HOST_PROPERTY, hs.getUrl());
		return hs;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** How many times the list of images was asked for. */
	public synchronized int getListRequests() {
		return listRequests;
	}

	public void stop() {
		server.stop(0);
		System.clearProperty(HOST_PROPERTY);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/bless/homepage/getThreeDatas")) {
				synchronized (this) {
					listRequests++;
				}
				send(ex, 200, list().toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/image/") && new File(folder, path.substring(7)).isFile()
					&& !path.substring(7).contains("/")) {
				send(ex, 200, Files.readAllBytes(new File(folder, path.substring(7)).toPath()));
			} else {
				send(ex, 404, new byte[0]);
			}
		} catch (JSONException | NoSuchAlgorithmException e) {
			send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONArray list() throws IOException, JSONException, NoSuchAlgorithmException {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar cal = Calendar.getInstance();
		JSONArray entries = new JSONArray();
		for (int i = 0; i < 3; i++) {
			String dateKey = day.format(cal.getTime());
			File image = new File(folder, dateKey + ".png");
			JSONObject entry = new JSONObject();
			entry.put("dateKey", dateKey);
			entry.put("expireTime", dateKey + " 23:59:59");
			if (image.isFile()) {
				byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(image.toPath()));
				entry.put("imageUrl", getUrl() + "/image/" + image.getName());
				entry.put("md5", String.format("%032x", new java.math.BigInteger(1, md5)));
			} else {
				entry.put("imageUrl", "");
			}
			entries.put(entry);
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return entries;
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
