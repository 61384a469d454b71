/*
 * Stand-in for the maker's update service: a small HTTP server on 127.0.0.1 that offers the
 * versions it holds (added with addVersion: package, version code and name, the package file).
 *   GET /update?pkg=&versionCode=  the highest held version of pkg above versionCode, as
 *       {"versionCode","versionName","downloadUrl"}, or {} when it holds none above it
 *   GET /download/<pkg>/<versionCode>  that version's file
 * start() points the setting that the About screen's update check reads (HOST_PROPERTY) at it.
 */
package com.lenovo.lenovoabout.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class UpdateServer implements HttpHandler {
	public static final String HOST_PROPERTY = "com.lenovo.lenovoabout.update.host";

	private static class Version {
		String name;
		byte[] file;
	}

	private final Map<String, TreeMap<Integer, Version>> versions = new HashMap<String, TreeMap<Integer, Version>>();
	private HttpServer server;

	public static UpdateServer start() throws IOException {
		UpdateServer us = new UpdateServer();
		us.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		us.server.createContext("/", us);
		us.server.start();
		System.setProperty(HOST_PROPERTY, us.getUrl());
		return us;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		System.clearProperty(HOST_PROPERTY);
	}

	public synchronized void addVersion(String pkg, int versionCode, String versionName, byte[] file) {
		Version v = new Version();
		v.name = versionName;
		v.file = file;
		TreeMap<Integer, Version> held = versions.get(pkg);
		if (held == null) {
			held = new TreeMap<Integer, Version>();
			versions.put(pkg, held);
		}
		held.put(versionCode, v);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/update")) {
				Map<String, String> q = new HashMap<String, String>();
				for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
					int eq = pair.indexOf('=');
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
				String pkg = q.get("pkg");
				TreeMap<Integer, Version> held = versions.get(pkg);
				Map.Entry<Integer, Version> newest = held == null ? null : held.lastEntry();
				JSONObject answer = new JSONObject();
				if (newest != null && newest.getKey() > Integer.parseInt(q.get("versionCode"))) {
					answer.put("versionCode", newest.getKey()).put("versionName", newest.getValue().name)
							.put("downloadUrl", getUrl() + "/download/" + pkg + "/" + newest.getKey());
				}
				send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/download/")) {
				String[] parts = path.split("/");
				TreeMap<Integer, Version> held = versions.get(parts[2]);
				Version v = held == null ? null : held.get(Integer.parseInt(parts[3]));
				send(ex, v == null ? 404 : 200, v == null ? new byte[0] : v.file);
			} else {
				send(ex, 404, new byte[0]);
			}
		} catch (JSONException | RuntimeException e) {
			send(ex, 400, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
