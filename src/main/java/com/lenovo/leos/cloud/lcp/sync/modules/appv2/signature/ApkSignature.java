/*
 * Finds the signing key of an APK. It opens the file as a zip, looks for a META-INF entry ending
 * in .RSA or .DSA, and parses that entry as X.509 certificates. The first certificate's public key
 * gives the result: the RSA modulus, or the DSA public value y, as a decimal string. Failures are
 * printed, and the method then returns null.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature;

import com.lenovo.leos.cloud.lcp.util.IoUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utility class used to extract signing keys from apk files.
 */
public final class ApkSignature {
	/**
	 * return the RSA modulus or DSA public value of the signing certificate
	 */
	public static String getSignature(String apkPath) {
		return getSignature(new File(apkPath));
	}

	/**
	 * return the RSA modulus or DSA public value of the signing certificate
	 */
	public static String getSignature(File apkfile) {
		String signaturemodules = null;
		ZipFile zipfile = null;
		InputStream stream = null;
		try {
			zipfile = new ZipFile(apkfile);
			for (Enumeration<? extends ZipEntry> en = zipfile.entries(); en
					.hasMoreElements();) {
				ZipEntry localEntry = en.nextElement();
				String localFileName = localEntry.getName();
				if (!localFileName.startsWith("META-INF")) {
					continue;
				}
				// Names here start with "META-INF", so they are long enough for this cut. The last
				// four characters are taken as the extension, so "META-INF/CERT.RSA" gives ".RSA",
				// compared without regard to case.
				localFileName = localFileName.substring(
						localFileName.length() - 4, localFileName.length());
				if (localFileName.equalsIgnoreCase(".RSA")
						|| localFileName.equalsIgnoreCase(".DSA")) {
					stream = zipfile.getInputStream(localEntry);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					IoUtil.copy(stream, baos);
					ByteArrayInputStream bais = new ByteArrayInputStream(
							baos.toByteArray());
					BufferedInputStream bis = null;
					try {
						bis = new BufferedInputStream(bais);
						CertificateFactory cf = CertificateFactory
								.getInstance("X.509");

						// The loop returns on its first pass, so only the first certificate
						// counts. A key that is neither RSA nor DSA returns null.
						for (Iterator<? extends Certificate> i = cf
								.generateCertificates(bis).iterator(); i
								.hasNext();) {
							Certificate cert = (Certificate) i.next();
							PublicKey publicKey = cert.getPublicKey();
							if (publicKey instanceof RSAPublicKey) {
								RSAPublicKey r = (RSAPublicKey) publicKey;
								signaturemodules = r.getModulus().toString();
							}
							if (publicKey instanceof DSAPublicKey) {
								DSAPublicKey r = (DSAPublicKey) publicKey;
								signaturemodules = r.getY().toString();
							}

							return signaturemodules;
						}
					} catch (Exception e) {
						// When this entry fails to parse, or holds no certificate, the search goes
						// on with the later META-INF entries.
						e.printStackTrace();
					}
					continue;
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			// Runs on the early return as well, closing the entry stream and the zip file.
			IoUtil.closeQuietly(stream);
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when the file cannot be opened, or when no .RSA or .DSA entry gives a
		// certificate.
		return null;
	}
}
