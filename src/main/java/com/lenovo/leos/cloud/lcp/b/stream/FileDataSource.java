/*
 * Serves a file's bytes at arbitrary offsets by opening a RandomAccessFile on the first read and
 * closing it once a read reaches the end. A later read reopens the handle, so reading can restart
 * from any offset.
 */
package com.lenovo.leos.cloud.lcp.b.stream;

import com.lenovo.leos.cloud.lcp.util.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDataSource<T extends MetaInfo> implements DataSource<T> {

	private File file;
	private T metaInfo;
	private String contentType;
	private RandomAccessFile randomAccessFile;

	public FileDataSource(File file) {
		// Every other constructor chains here, so no instance can hold a null file.
		if (file == null) {
			throw new IllegalArgumentException("File parameter can not be null");
		}
		this.file = file;
	}

	public FileDataSource(File file, String contentType) {
		this(file);
		this.contentType = contentType;
	}

	public FileDataSource(File file, T metaInfo) {
		this(file);
		this.metaInfo = metaInfo;
	}

	public FileDataSource(File file, T metaInfo, String contentType) {
		this(file);
		this.metaInfo = metaInfo;
		this.contentType = contentType;
	}

	@Override
	public long getLength() {
		return this.file.length();
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	public T getMetaInfo() {
		return metaInfo;
	}

	public void setMetaInfo(T metaInfo) {
		this.metaInfo = metaInfo;
	}

	@Override
	public synchronized int read(byte[] bucket, long offset) throws IOException {
		if(this.randomAccessFile == null){
			randomAccessFile = new RandomAccessFile(this.file, "r");
		}
		randomAccessFile.seek(offset);
		int realsize = randomAccessFile.read(bucket, 0, bucket.length);
		// Closes on end of stream or when the read ends exactly at the file length; for example,
		// with a length of 100, offset 60 and 40 bytes read, 60 + 40 = 100 closes it.
		if(realsize == -1 || (realsize + offset) == file.length()){
			closeFile();
		}
		return realsize;
	}

	private void closeFile() {
		IoUtil.closeQuietly(randomAccessFile);
		randomAccessFile = null;
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the handle when the owner stopped reading before the end.
		closeFile();
		super.finalize();
	}
}
