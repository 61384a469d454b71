/*
 * Stand-in for the calendar's plugin server: a small HTTP server on 127.0.0.1 that holds the
 * plugins added to it (package name, name, version code, APK file, icon) and answers:
 *   GET or POST /bless/calendarplugin/getPlugins  {"data":[{pluginName, versionCode, icon,
 *       packageName, downloadUrl}, ...]}, one entry for each plugin it holds
 *   GET /apk/<packageName>.apk  the plugin's APK file
 *   GET /icon/<packageName>.png  the plugin's icon
 * start() points the setting that PluginActivity reads (HOST_PROPERTY) at it.
 */
package com.lenovo.android.calendar.extensions.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class PluginServer implements HttpHandler {
	public static final String HOST_PROPERTY = "com.lenovo.android.calendar.plugin.host";

	private static class Plugin {
		String name;
		int versionCode;
		byte[] apk;
		byte[] icon;
	}

	private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
	private HttpServer server;

	private PluginServer() {
	}

	public static PluginServer start() throws IOException {
		PluginServer ps = new PluginServer();
		ps.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ps.server.createContext("/", ps);
		ps.server.start();
		System.setProperty(HOST_PROPERTY, ps.getUrl());
		return ps;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Holds a plugin: it is listed from now on and its files are served. */
	public synchronized void add(String packageName, String name, int versionCode, byte[] apk, byte[] icon) {
		Plugin plugin = new Plugin();
		plugin.name = name;
		plugin.versionCode = versionCode;
		plugin.apk = apk;
		plugin.icon = icon;
		plugins.put(packageName, plugin);
	}

	public void stop() {
		server.stop(0);
		System.clearProperty(HOST_PROPERTY);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = null;
		try {
			synchronized (this) {
				if (path.equals("/bless/calendarplugin/getPlugins")) {
					body = list().toString().getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith("/apk/") && path.endsWith(".apk")) {
					Plugin plugin = plugins.get(path.substring(5, path.length() - 4));
					body = plugin != null ? plugin.apk : null;
				} else if (path.startsWith("/icon/") && path.endsWith(".png")) {
					Plugin plugin = plugins.get(path.substring(6, path.length() - 4));
					body = plugin != null ? plugin.icon : null;
				}
			}
		} catch (JSONException e) {
			send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (body == null) {
			send(ex, 404, new byte[0]);
		} else {
			send(ex, 200, body);
		}
	}

	private JSONObject list() throws JSONException {
		JSONArray data = new JSONArray();
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			JSONObject entry = new JSONObject();
			entry.put("pluginName", e.getValue().name);
			entry.put("versionCode", String.valueOf(e.getValue().versionCode));
			entry.put("icon", getUrl() + "/icon/" + e.getKey() + ".png");
			entry.put("packageName", e.getKey());
			entry.put("downloadUrl", getUrl() + "/apk/" + e.getKey() + ".apk");
			data.put(entry);
		}
		JSONObject result = new JSONObject();
		result.put("data", data);
		return result;
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
