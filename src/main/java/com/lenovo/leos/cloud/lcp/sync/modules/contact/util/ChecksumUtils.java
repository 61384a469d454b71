package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Checksums of records: CRC32, Adler32 and MD5 as hex text, under each name the callers use.
 */
public final class ChecksumUtils {

	private ChecksumUtils() {
	}

	public static String crc32(byte[] bytes) {
		return hex(new CRC32(), bytes);
	}

	public static String adler32(byte[] bytes) {
		return hex(new Adler32(), bytes);
	}

	private static String hex(Checksum sum, byte[] bytes) {
		sum.update(bytes, 0, bytes.length);
		return String.format(Locale.ENGLISH, "%08X", sum.getValue());
	}

	public static String md5(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				sb.append(String.format(Locale.ENGLISH, "%02X", b & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String computeCrc(byte[] bytes) {
		return crc32(bytes);
	}

	public static String checksumPrimary(byte[] bytes) {
		return crc32(bytes);
	}

	public static String digestPrefix(byte[] bytes) {
		return crc32(bytes);
	}

	public static String computeHash(byte[] bytes) {
		return md5(bytes);
	}

	public static String checksumSecondary(byte[] bytes) {
		return md5(bytes);
	}

	public static String digestSuffix(byte[] bytes) {
		return md5(bytes);
	}

	public static String checksum(byte[] bytes) {
		return md5(bytes);
	}

	/**
	 * The pair {adler, crc} of the text's UTF-8 bytes.
	 */
	public static String[] computeChecksums(String text) {
		byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
		return new String[] { adler32(bytes), crc32(bytes) };
	}

	public static String[] toChecksums(String text) {
		return computeChecksums(text);
	}

	public static String[] splitChecksum(String text) {
		return computeChecksums(text);
	}
}
