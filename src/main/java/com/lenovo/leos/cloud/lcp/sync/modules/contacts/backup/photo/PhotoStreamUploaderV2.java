/*
 * Uploads queued contact photos to the server in one multipart POST. Callers queue sid and stream
 * pairs, optionally with an adler value, through addPart or addPartWithAdler. sendRequest copies
 * each stream to a temp file in the cache directory, adds it as a named part, clears the queue and
 * posts the entity, deleting the temp files in a finally block whatever the outcome. The response
 * body is read and discarded.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.photo;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import org.apache.http.entity.mime.content.InputStreamBody;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;

/**
 * 将联系人头像打包上传
 * 
 */
public class PhotoStreamUploaderV2 extends NetTask {
	private List<PhotoPart> parts = new ArrayList<PhotoPart>();
	private String uploadUrl = null;

	public PhotoStreamUploaderV2(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	private void deleteTempFiles(List<File> tempFileList) {
		for (File file : tempFileList) {
			if (file != null && file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Without an adler value the part is named by the sid alone; otherwise sid a1 with adler 9f
	 * gives SID:a1;ADLER:9f.
	 */
	private String buildPartName(PhotoPart item) {
		if (TextUtils.isEmpty(item.adler)) {
			return item.sid;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("SID").append(":").append(item.sid)
				.append(";").append("ADLER").append(":")
				.append(item.adler);
		return sb.toString();
	}

	/**
	 * 将待上传的联系人头像加入multipart对象，返回加入的个数
	 */
	private int buildParts(MultipartEntity entity, List<File> tempFileList) {
		int partCount = 0;
		Random random = new Random(System.currentTimeMillis());
		synchronized (parts) {
			Iterator<PhotoPart> iter = parts.iterator();
			while (iter.hasNext()) {
				PhotoPart item = iter.next();
				InputStream photoInputStream = item.stream;
				File phototempFile = null;
				try {
					// The path is the cache directory plus the stream's toString and a random int;
					// the loop below appends more random digits until the name is unused.
					phototempFile = new File(ContextUtil.getContext()
							.getCacheDir()
							+ "/"
							+ photoInputStream
							+ random.nextInt());
					while (phototempFile.exists()) {
						phototempFile = new File(
								phototempFile.getAbsolutePath()
										+ random.nextInt());
					}
					if (phototempFile.createNewFile()) {
						tempFileList.add(phototempFile);
						FileOutputStream fos = new FileOutputStream(
								phototempFile);
						// 先将头像数据写入临时文件，再从临时文件读取上传
						IoUtil.copy(photoInputStream, fos);
						// An empty copy skips the photo without adding a part, while the file
						// stays in tempFileList for deletion.
						if (phototempFile.exists()
								&& phototempFile.length() > 0) {
							photoInputStream = new FileInputStream(
									phototempFile);
						} else {
							LogUtil2.logInfoWithTag("PhotoStreamUploaderV2",
									"PhotoStreamUploaderV2 exception, IOUtil.fromTo(photoInputStream, new FileOutputStream(phototempFile))");
							continue;
						}
					} else {
						// If the file can't be created, the original stream is sent directly.
						LogUtil2.logInfoWithTag("PhotoStreamUploaderV2",
								"PhotoStreamUploaderV2 phototempFile.createNewFile failed");
					}
					ContentBody inputPart = new InputStreamBody(photoInputStream,
							buildPartName(item));
					entity.addPart(buildPartName(item), inputPart);
					partCount++;
				} catch (IOException e) {
					LogUtil2.logError(e);
					LogUtil2.logTagged("PhotoStreamUploaderV2",
							"PhotoStreamUploaderV2 phototempFile."
									+ e.getMessage());
				}
			}
			// The queue is emptied even of skipped photos, so each sendRequest consumes all
			// pending parts.
			parts.clear();
		}
		return partCount;
	}

	@Override
	protected void handleResponse(HttpResponse resp) throws IOException {
		// The response text is not used and a read failure is ignored.
		try {
			// 读完响应内容以释放连接
			HttpRequestMachine.readResponseText(resp);
		} catch (IOException e) {
		}
	}

	public static class PhotoPart {
		public PhotoPart(String id, InputStream in) {
			sid = id;
			stream = in;
		}

		public PhotoPart(String id, String adlerStr, InputStream in) {
			this.sid = id;
			this.stream = in;
			adler = adlerStr;
		}

		public String sid = null;
		public String adler = null;
		public InputStream stream = null;
	}

	@Override
	protected String getUrl() {
		return uploadUrl;
	}

	@Override
	protected HttpResponse sendRequest(HttpRequest2 roller)
			throws IOException {
		// With nothing queued, or no part built below, null is returned and no POST is made.
		if (parts.size() == 0) {
			return null;
		}
		List<File> tempFileList = new ArrayList<File>();
		try {
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			int partCount = buildParts(entity, tempFileList);

			HttpResponse resp = null;

			if (partCount > 0) {
				resp = httpHelper.sendPostEntity(roller, entity);
			} else {
				LogUtil2.logInfoWithTag("PhotoStreamUploaderV2",
						"PhotoStreamUploaderV2 executeHttpMaker have no multipart");
			}
			return resp;
		} finally {
			// Temp files are removed once the POST returns or throws.
			deleteTempFiles(tempFileList);
		}
	}

	public void addPart(String sid, InputStream stream) {
		PhotoPart item = new PhotoPart(sid, stream);
		parts.add(item);
	}

	public void addPartWithAdler(String sid, String adler, InputStream stream) {
		PhotoPart item = new PhotoPart(sid, adler, stream);
		parts.add(item);
	}

	/**
	 * Counts photos queued since the last sendRequest.
	 */
	public int getPartCount() {
		return parts.size();
	}
}
