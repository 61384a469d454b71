/*
 * Reads named entries from a zip file by streaming through it. Every readEntry call scans the
 * whole archive from the start and then closes the stream, so lookups can be made in any order at
 * the cost of a full pass each.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.zip;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipReader implements Closeable {

	private String filePath;

	private ZipInputStream zipStream;

	public ZipReader(String filePath) throws FileNotFoundException {
		this.filePath = filePath;
		this.zipStream = new ZipInputStream(new FileInputStream(filePath));
	}

	public void delete() {
		File f = new File(filePath);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * The callback runs for every entry whose name matches, ignoring case, and reads from the
	 * shared zip stream positioned at that entry's data. A missing entry is not an error, and the
	 * callback simply never runs.
	 */
	public void readEntry(String readEntryName, EntryCallback callback) throws IOException {
		if (zipStream == null) {
			zipStream = new ZipInputStream(new FileInputStream(filePath));
		}
		ZipEntry entry;
		while ((entry = zipStream.getNextEntry()) != null) {
			String entryName = entry.getName();
			if (entryName.equalsIgnoreCase(readEntryName)) {
				callback.consume(zipStream);
			}
			zipStream.closeEntry();
		}
		// The stream is closed even after a match. If the callback throws, this is skipped and the
		// half-read stream stays open for close().
		zipStream.close();
		// reopened on the next read
		zipStream = null;
	}

	@Override
	public void close() throws IOException {
		if (zipStream != null) {
			zipStream.close();

		}

	}

	public interface EntryCallback {

		void consume(InputStream inputStream) throws IOException;
	}

}
