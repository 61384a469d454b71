/*
 * Serializable record of one raw contact's photo checksum, built from a RawContact and a
 * two-element array holding the algorithm and the checksum. Equality and hashing depend only on
 * algorithm and checksum, so two different contacts carrying the same photo checksum compare
 * equal.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model;

import android.text.TextUtils;

import java.io.Serializable;

public class PhotoChecksum implements Serializable {

	public int rawContactId;
	public String sourceId;
	public String algorithm;
	public String checksum;

	public int photoCount;

	public PhotoChecksum() {
	}

	public String toString() {
		StringBuilder sb1 = new StringBuilder();
		sb1.append("{cid:").append(rawContactId).append(",sid:")
				.append(sourceId)

				.append(",alger:").append(algorithm).append(",crc:")
				.append(checksum)
				.append(",photo:").append(photoCount).append("}");

		return sb1.toString();

	}

	/**
	 * Returns false whenever this object's algorithm or checksum is empty, so a blank checksum
	 * matches nothing, not even the same object.
	 */
	@Override
	public boolean equals(Object anthor) {

		if (anthor instanceof PhotoChecksum) {
			PhotoChecksum vo = (PhotoChecksum) anthor;
			return !TextUtils.isEmpty(algorithm)
					&& !TextUtils.isEmpty(checksum)
					&& algorithm.equals(vo.algorithm)
					&& checksum.equals(vo.checksum);

		}

		return false;
	}

	/**
	 * Joins the same two parts that equals compares, so equal objects share a hash.
	 */
	@Override
	public int hashCode() {
		String checkSumKey = algorithm + "$" + checksum;
		return checkSumKey.hashCode();
	}

	/**
	 * Expects checksum[0] to hold the algorithm and checksum[1] the checksum value.
	 */
	public static PhotoChecksum fromRawContact(RawContact rawContact,
			String[] checksum, int photos) {
		PhotoChecksum checksumObj = new PhotoChecksum();
		checksumObj.algorithm = checksum[0];
		checksumObj.checksum = checksum[1];
		checksumObj.sourceId = rawContact.sourceId;
		checksumObj.rawContactId = rawContact.id;
		checksumObj.photoCount = photos;

		return checksumObj;
	}

}
