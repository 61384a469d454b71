/*
 * Stream helpers for closing, copying and reading data fully into strings or byte arrays.
 * readBytes relies on the copy methods for the byte transfer, and the closeIO or closeReader flags
 * decide whether streams are closed afterwards. readString over an InputStream always closes it
 * and swallows read errors, while readString2 also closes it but lets IOException reach the
 * caller.
 */
package com.lenovo.leos.cloud.lcp.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

public final class IoUtil {

	/**
	 * Utility function to safely close a group of Closeables.
	 */
	public static void closeQuietly(Closeable...closeables) {
		if (closeables != null) {
			for (Closeable c : closeables) {
				if (c != null) {
					try {
						c.close();
					} catch (Exception e) {
						Log.d("IOUTil", "Close failed", e);
					}
				}
			}
		}
	}
	
	/**
	 * A new thread is started for every call, so the method returns before any stream is closed,
	 * and close failures are only logged.
	 */
	public static void closeAsync(final Closeable... closeables) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				closeQuietly(closeables);
			}
		}).start();
	}
	
	public static void copy(InputStream is, OutputStream os) throws IOException {
		copy(is, os, false);
	}

	public static void copy(InputStream is, OutputStream os, boolean closeIO) throws IOException {
		// A null source or target copies nothing and returns without error.
		if (is == null || os == null) {
			return;
		}
		try {
			int bufLen = 2048;
			byte[] buf = new byte[bufLen];
			int size = is.read(buf, 0, bufLen);
			while (size != -1) {
				os.write(buf, 0, size);
				size = is.read(buf, 0, bufLen);
			}
			os.flush();
		} finally {
			if (closeIO) {
				closeQuietly(is, os);
			}
		}
	}

	public static String readString(Reader reader, boolean closeReader) throws IOException {
		if (reader == null) {
			return null;
		}
		final int bufLenght = 2048;
		final char[] buf = new char[bufLenght];
		final StringBuilder sb = new StringBuilder();
		try {
			int count = reader.read(buf);
			while (count != -1) {
				sb.append(buf, 0, count);
				count = reader.read(buf);
			}
		} finally {
			if (closeReader) {
				closeQuietly(reader);
			}
		}
		return sb.toString();
	}
	/**
	 * read the inputstream to string
	 */
	public static String readString(InputStream is,String charSet){
		if(is==null)
		{
			return null;
		}
		StringBuilder sb=new StringBuilder();
		char[] chBuf=new char[200];
		int len;
		try {
			InputStreamReader isr=new InputStreamReader(is,charSet);
			len=isr.read(chBuf);
			while(len!=-1)
			{
				sb.append(chBuf, 0, len);
				len=isr.read(chBuf);
			}
		} catch (IOException e) {
			// A read error, including an unsupported charset name, is logged, and the text read so
			// far is returned instead of an exception.
			LogUtil2.logError(e);
		}finally {
			closeQuietly(is);
		}
		return sb.toString();
	}
	public static String readString(InputStream is){
		return readString(is,"utf-8");
	}

	public static String readString2(InputStream inputStream, String charSet) throws IOException {
		if (inputStream == null) {
			return null;
		}
		try {
			InputStreamReader reader = new InputStreamReader(inputStream, charSet);
			return readString(reader, true);
		} finally {
			closeQuietly(inputStream);
		}
	}
	
	public static String readString2(InputStream inputStream) throws IOException {
		return readString2(inputStream, "utf-8");
	}

	public static byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		// Here copy closes both the input and the in-memory output.
		copy(inputStream,bos,true);
		return bos.toByteArray();
	}

	/**
	 * @param length   Not Null. The bytes(need read) length . If you don't know length, you can use <code>readBytes(InputStream)</code>
	 * @param closeIO	close IO or not
	 */
	public static byte[] readBytes(InputStream inStream, int length, boolean closeIO) throws IOException {
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		copy(inStream,bos,length, closeIO);
		return bos.toByteArray();
	}

	/**
	 * @param length the length of data. If you don't know length, you can use <code>copy(InputStream, OutputStream, boolean)</code>
	 * @param closeIO	close IO or not
	 */
	public static void copy(InputStream is, OutputStream os, int length, boolean closeIO) throws IOException {
		if (is == null || os == null) {
			return;
		}
		try {
			int bufLen = 2048;
			byte[] bf = new byte[bufLen];
			int readCount=0;
			int requestLength;
			int readLength;

			// Each read asks for at most 2048 bytes and never more than what remains of length;
			// with length 5000 the requests are 2048, 2048 and 904.
			if (length > bufLen) {
				requestLength = bufLen;
			} else {
				requestLength = length;
			}
			readLength=is.read(bf, 0, requestLength);
			// The loop ends at end of stream or once length bytes have been written. After the
			// last chunk the request size drops to zero, and that zero-byte read returns 0 without
			// consuming input, so nothing past length is taken.
			while (readLength!= -1 && readCount < length) {
				os.write(bf, 0, readLength);
				readCount+=readLength;
				if (length - readCount > bufLen) {
					requestLength = bufLen;
				} else {
					requestLength = length - readCount;
				}
				readLength=is.read(bf, 0, requestLength);
			}
			os.flush();
		} finally {
			if (closeIO) {
				// Only the output is closed here; the input stays open for the caller.
				closeQuietly(os);
			}
		}
	}
}
