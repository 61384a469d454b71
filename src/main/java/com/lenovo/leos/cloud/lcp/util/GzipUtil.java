/*
 * Compresses byte arrays to gzip form in memory and decompresses gzip data from streams or arrays.
 * gunzipBytes wraps the array in a stream and hands it to gunzip, which reads everything through
 * IoUtil.readBytes.
 */
package com.lenovo.leos.cloud.lcp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GzipUtil {
	public static byte[] gunzip(InputStream input) throws IOException {
		GZIPInputStream gis = null;
		try {
			gis = new GZIPInputStream(input);
			return IoUtil.readBytes(gis);
		} finally {
			IoUtil.closeQuietly(gis, input);
		}
	}

	/**
	 * GZipCompression ,Zip compression the data
	 */
	public static byte[] gzip(byte[] in) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024); // 1k
		GZIPOutputStream gzos = null;
		try {
			gzos = new GZIPOutputStream(baos); // Zip compression
			gzos.write(in);
			// finish writes the gzip trailer into baos, so the array read at the end holds a
			// complete gzip stream.
			gzos.finish(); // complete the compression
			IoUtil.closeQuietly(gzos);
		} catch (IOException ex) {
			throw new IllegalStateException("This exception should not happen. If happend, there must be some unreasonable thing.");
		} finally {
			IoUtil.closeQuietly(baos, gzos); // close stream!
		}
		// Reading baos after it is closed still works, since closing a ByteArrayOutputStream has
		// no effect.
		return baos.toByteArray(); // get the compression data
	}


	public static byte[] gunzipBytes(byte[] in) throws IOException {
		InputStream stream = null;
		try {
			stream = new ByteArrayInputStream(in);
			return gunzip(stream);
		} catch (IOException ex) {
			throw ex;
		} finally {
			IoUtil.closeQuietly(stream);
		}
	}
}
