/*
 * Computes CRC-32 and Adler-32 checksums of byte arrays, streams and files. The two Hex methods
 * split the 32-bit value into big-endian bytes with toBytes and format each byte with toHex,
 * giving eight uppercase hex digits. The file and stream methods return the Adler-32 value as a
 * number. fileChecksum turns that number into a decimal string, and returns an empty string when
 * the file is missing or cannot be read.
 */
package com.lenovo.leos.cloud.lcp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

public final class Checksum {

	public static String crc32Hex(byte[] input) {
		CRC32 crc = new CRC32();
		crc.update(input);
		// The cast keeps the low 32 bits, which hold the whole checksum; a value of 0x0A0B0C0D
		// becomes bytes 0A 0B 0C 0D and then the string "0A0B0C0D".
		return toHex(toBytes((int) crc.getValue()));
	}

	public static String adler32Hex(byte[] input) {
		Adler32 adler = new Adler32();
		adler.update(input);
		return toHex(toBytes((int) adler.getValue()));
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		String temp;
		for (int i = 0; i < data.length; i++) {
			temp = Integer.toHexString(0xFF & data[i]);
			if (temp.length() == 1) {
				// 1得到一位的进行补0操作
				temp = "0" + temp;
			}
			sb.append(temp.toUpperCase(Locale.ENGLISH));
		}
		return sb.toString();
	}

	private static byte[] toBytes(int num) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (num >>> 24);
		bytes[1] = (byte) (num >>> 16);
		bytes[2] = (byte) (num >>> 8);
		bytes[3] = (byte) num;
		return bytes;
	}

	public static String fileChecksum(String srcPath) {
		File file = new File(srcPath);
		return fileChecksum(file);
	}

	public static String fileChecksum(File srcFile) {
		String result = null;
		if (srcFile != null && srcFile.exists()) {
			try {
				// streamAdler32 closes this stream whether the read succeeds or fails.
				FileInputStream fis = new FileInputStream(srcFile); // file body
				long checkSum = streamAdler32(fis);
				result = String.valueOf(checkSum);
			} catch (Exception e) {
				e.printStackTrace();
				result = "";
			}
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Computes the Adler-32 checksum of the stream and closes it.
	 */
	public static long streamAdler32(InputStream inputStream) throws IOException {
		try {
			Adler32 adler = new Adler32();
			byte[] bf = new byte[10240];
			int len = 0;
			while ((len = inputStream.read(bf, 0, bf.length)) != -1) {
				adler.update(bf, 0, len);
			}
			return adler.getValue();
		} finally {
			IoUtil.closeQuietly(inputStream);
		}
	}

	public static long bytesAdler32(byte[] inputBytes) {
		Adler32 adler = new Adler32();
		adler.update(inputBytes);
		return adler.getValue();
	}
}
