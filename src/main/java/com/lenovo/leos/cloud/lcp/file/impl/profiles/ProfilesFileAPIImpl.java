package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.b.stream.DataSource;
import com.lenovo.leos.cloud.lcp.b.stream.FileDataSource;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a profile (key, category, data values and an attached file) to the appconfig server and
 * downloads a profile's attachment. Results: 0 success, the server's result code, or 699 when the
 * network call fails.
 */
public class ProfilesFileAPIImpl<T> {
	static final String REALM = "contact.sync-service.example";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private int timeout = 30000;

	private ProfilesFileAPIImpl() {
	}

	public static <T> ProfilesFileAPIImpl<T> getInstance(Context context) {
		return new ProfilesFileAPIImpl<T>();
	}

	public void setDefaulTimeout(int timeout) {
		this.timeout = timeout;
	}

	/** Uploads a file data source with its ProfilesMetaInfo. */
	public int upload(SyncListener listener, Entity entity) {
		DataSource<?> source = (DataSource<?>) entity;
		ProfilesMetaInfo meta = (ProfilesMetaInfo) ((FileDataSource<?>) entity).getMetaInfo();
		listener.onStart(new Bundle());
		int result;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] bucket = new byte[8192];
			long total = source.getLength();
			for (int n; (n = source.read(bucket, bytes.size())) > 0;) {
				bytes.write(bucket, 0, n);
				listener.onProgress(bytes.size(), total, new Bundle());
			}
			MultipartEntity body = new MultipartEntity();
			body.addPart("key", new StringBody(meta.getKey(), UTF8));
			if (meta.getCategory() != null) {
				body.addPart("category", new StringBody(meta.getCategory(), UTF8));
			}
			body.addPart("data_value", new StringBody(meta.getDataValue(), UTF8));
			String type = source.getContentType() == null ? "application/octet-stream" : source.getContentType();
			body.addPart("file", new ByteArrayBody(bytes.toByteArray(), type, "attachment"));
			HttpRequest2 roller = new HttpRequest2(ServerAddresses.getConfigAddresses(), "v1/upload",
					LcpCore.getInstance().getLenovoId(), REALM);
			result = new JSONObject(new HttpRequestMachine().postEntityText(roller, body)).optInt("result", -1);
		} catch (IOException e) {
			LogUtil2.logWarning(e);
			result = 699;
		} catch (JSONException e) {
			LogUtil2.logWarning(e);
			result = 3;
		}
		finish(listener, result);
		return result;
	}

	/** Saves the attachment at url (size bytes long) to path. */
	public int download2File(String url, long size, String path, SyncListener listener, Bundle extras) {
		listener.onStart(new Bundle());
		int result = 0;
		InputStream is = null;
		OutputStream os = null;
		try {
			UriRoller roller = new UriRoller.RollingUriRoller(url);
			is = AndroidHttpClient.getUngzippedContent(new HttpRequestMachine().sendGetWithTimeout(roller, timeout).getEntity());
			os = new FileOutputStream(path);
			byte[] buffer = new byte[8192];
			long done = 0;
			for (int n; (n = is.read(buffer)) > 0;) {
				os.write(buffer, 0, n);
				done += n;
				listener.onProgress(done, size, new Bundle());
			}
		} catch (IOException e) {
			LogUtil2.logWarning(e);
			result = 699;
		} finally {
			IoUtil.closeQuietly(is, os);
		}
		finish(listener, result);
		return result;
	}

	private void finish(SyncListener listener, int result) {
		Bundle bundle = new Bundle();
		bundle.putInt("result", result);
		listener.onFinish(bundle);
	}
}
