/*
 * Stand-in for the maker's feedback servers: a small HTTP server on 127.0.0.1 that keeps the
 * messages it is sent, in memory.
 *   POST /rps/upload?mode=&appKey=&messageID=  multipart (Header, HardEnvironment,
 *       SoftEnvironment, UploadParam, Content:i-j:<type>): stores the MSG part's title, body and
 *       label and the sizes of the other parts under the message ID, the app key and the device
 *       ID; answers {"success":true}, or success false with errorCode 1 (no text) or 2 (app key
 *       of the URL and the Header differ)
 *   POST /rps/query?mode=  multipart (Header, HardEnvironment, QueryParam {offset, count}): the
 *       messages of that app and device, newest first, with their replies
 *   GET /feedbackWeb/script/module.txt  the module list it was given (setModules), else 404
 *   GET /bless/common/service  the agreement page it was given (setServicePage), else 404
 * reply() answers a message as the support team would. start() points the feedback library's
 * settings (the system properties below) at it.
 */
package com.lenovo.feedback.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackServer implements HttpHandler {
	public static final String RPS_HOST_PROPERTY = "com.lenovo.rpsfeedback.host";
	public static final String FILES_HOST_PROPERTY = "com.lenovo.feedback.files.host";
	public static final String SERVICE_HOST_PROPERTY = "com.lenovo.feedback.service.host";

	/** One stored message. */
	public static class StoredMessage {
		public String messageID, appKey, deviceId, title, body, label, reply;
		public long time;
		public List<Integer> attachmentSizes = new ArrayList<Integer>();
	}

	private final List<StoredMessage> messages = new ArrayList<StoredMessage>();
	private HttpServer server;
	private String modules;
	private String servicePage;

	public static FeedbackServer start() throws IOException {
		FeedbackServer fs = new FeedbackServer();
		fs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fs.server.createContext("/", fs);
		fs.server.start();
		System.setProperty(RPS_HOST_PROPERTY, fs.getUrl() + "/rps");
		System.setProperty(FILES_HOST_PROPERTY, fs.getUrl());
		System.setProperty(SERVICE_HOST_PROPERTY, fs.getUrl());
		return fs;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		System.clearProperty(RPS_HOST_PROPERTY);
		System.clearProperty(FILES_HOST_PROPERTY);
		System.clearProperty(SERVICE_HOST_PROPERTY);
	}

	public synchronized List<StoredMessage> getMessages() {
		return new ArrayList<StoredMessage>(messages);
	}

	public synchronized boolean reply(String messageID, String text) {
		for (StoredMessage m : messages) {
			if (m.messageID.equals(messageID)) {
				m.reply = text;
				return true;
			}
		}
		return false;
	}

	public synchronized void setModules(String moduleList) {
		modules = moduleList;
	}

	public synchronized void setServicePage(String html) {
		servicePage = html;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			String answer;
			synchronized (this) {
				if (path.equals("/rps/upload")) {
					answer = upload(ex, parts(ex)).toString();
				} else if (path.equals("/rps/query")) {
					answer = query(parts(ex)).toString();
				} else if (path.equals("/feedbackWeb/script/module.txt")) {
					answer = modules;
				} else if (path.equals("/bless/common/service")) {
					answer = servicePage;
				} else {
					answer = null;
				}
			}
			if (answer == null) {
				send(ex, 404, new byte[0]);
			} else {
				send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException | RuntimeException e) {
			send(ex, 400, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject upload(HttpExchange ex, Map<String, byte[]> parts) throws JSONException {
		Map<String, String> query = queryParams(ex.getRequestURI().getRawQuery());
		JSONObject header = new JSONObject(text(parts.get("Header")));
		JSONObject answer = new JSONObject();
		if (!header.optString("appKey").equals(query.get("appKey"))) {
			return answer.put("success", false).put("errorCode", 2);
		}
		StoredMessage m = new StoredMessage();
		m.messageID = query.get("messageID");
		m.appKey = header.optString("appKey");
		m.deviceId = new JSONObject(text(parts.get("HardEnvironment"))).optString("deviceId");
		m.time = System.currentTimeMillis();
		for (Map.Entry<String, byte[]> part : parts.entrySet()) {
			if (!part.getKey().startsWith("Content:")) {
				continue;
			}
			if (part.getKey().endsWith(":MSG")) {
				JSONObject msg = new JSONObject(text(part.getValue()));
				m.title = msg.optString("title", null);
				m.body = msg.optString("body", null);
				m.label = msg.optString("label", null);
			} else {
				m.attachmentSizes.add(part.getValue().length);
			}
		}
		if (m.body == null || m.body.trim().isEmpty()) {
			return answer.put("success", false).put("errorCode", 1);
		}
		messages.add(m);
		return answer.put("success", true);
	}

	private JSONObject query(Map<String, byte[]> parts) throws JSONException {
		String appKey = new JSONObject(text(parts.get("Header"))).optString("appKey");
		String deviceId = new JSONObject(text(parts.get("HardEnvironment"))).optString("deviceId");
		JSONObject param = new JSONObject(text(parts.get("QueryParam")));
		int offset = param.optInt("offset", 0);
		int count = param.optInt("count", 20);
		List<StoredMessage> mine = new ArrayList<StoredMessage>();
		for (int i = messages.size() - 1; i >= 0; i--) {
			StoredMessage m = messages.get(i);
			if (m.appKey.equals(appKey) && m.deviceId.equals(deviceId)) {
				mine.add(m);
			}
		}
		JSONArray list = new JSONArray();
		for (int i = offset; i < mine.size() && i < offset + count; i++) {
			StoredMessage m = mine.get(i);
			list.put(new JSONObject().put("messageID", m.messageID).put("title", m.title).put("body", m.body)
					.put("label", m.label).put("time", m.time).put("reply", m.reply));
		}
		JSONObject result = new JSONObject().put("messages", list).put("totalCount", mine.size())
				.put("leftCount", Math.max(0, mine.size() - offset - list.length()));
		return new JSONObject().put("success", true).put("queryMessageResult", result);
	}

	/** The parts of a multipart/form-data body, by name. */
	private static Map<String, byte[]> parts(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = readAll(ex.getRequestBody());
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int pos = indexOf(body, boundary, 0);
		while (pos >= 0) {
			int start = pos + boundary.length + 2;
			int next = indexOf(body, boundary, start);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			int nameAt = headers.indexOf("name=\"") + 6;
			String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
			byte[] content = new byte[next - 2 - (headersEnd + 4)];
			System.arraycopy(body, headersEnd + 4, content, 0, content.length);
			parts.put(name, content);
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Map<String, String> queryParams(String rawQuery) {
		Map<String, String> map = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static String text(byte[] bytes) {
		if (bytes == null) {
			throw new IllegalArgumentException("missing part");
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
