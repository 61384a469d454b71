/*
 * Turns an installed package's signing certificates into one key string. Each signature is parsed
 * as an X.509 certificate, its public key is reduced to a decimal number (the RSA modulus or the
 * DSA Y value), and the numbers are sorted and concatenated. Sorting makes the result independent
 * of signer order. The certificate factory and PackageManager are created on first use and kept in
 * static fields, so the first Context passed supplies the PackageManager for all later calls.
 * getSignatures returns null when the package info lookup fails.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

public final class PackageSignatures {
		
		private static CertificateFactory certificateFactory;
		
		private static PackageManager packageManager;
		private static String NAME= "X.509";
		
		public static String getSignatureKey(Context context,String packageName) throws CertificateException{
			Signature[] signs = getSignatures(context, packageName);
			return buildKeyString(signs);
		}
		
		private static String buildKeyString(Signature[] signs) throws CertificateException{
			String result="";
			// Null or absent signatures yield "" rather than an exception.
			if(signs!=null && signs.length>=1){
				String[] keyArr = new String[signs.length];
				for(int i=0;i<signs.length;i++)
				   keyArr[i] = getPublicKeyValue(signs[i]);
				result=joinSorted(keyArr);
			}
			return result;
		}
		
		private static String getPublicKeyValue(Signature sign) throws CertificateException{
			X509Certificate cert =toCertificate(sign);
			PublicKey publicKey = cert.getPublicKey();
			String keyValue="";
			// Keys that are neither RSA nor DSA leave the value empty, so they add nothing to the
			// joined string.
			if(publicKey instanceof RSAPublicKey){
				keyValue = ((RSAPublicKey) publicKey).getModulus().toString();
			}
			if(publicKey instanceof DSAPublicKey){
				keyValue = ((DSAPublicKey) publicKey).getY().toString();
			}
			return keyValue;
		}
		
		private static String joinSorted(String[] keyArr){
			StringBuffer keys = new StringBuffer("");
			// The sort is by string, not by number, so keys "9" and "10" sort to "10" then "9" and
			// join as "109".
			Arrays.sort(keyArr);
			for(int j=0;j<keyArr.length;j++)
				keys.append(keyArr[j]);                              
			return keys.toString();
		}
		
		private static CertificateFactory getCertificateFactory() throws CertificateException{
			if(certificateFactory == null)
				certificateFactory= CertificateFactory.getInstance(NAME);
				// This return runs whether or not the factory was just created, as does the
				// matching return in getPackageManager.
				return certificateFactory;
		}
		
		private static PackageManager getPackageManager(Context context){
			// Once this field is set, later contexts are ignored.
			if(packageManager == null)
				packageManager = context.getPackageManager();
				return packageManager;
		}
		
		private static X509Certificate toCertificate(Signature sign) throws CertificateException{
			return (X509Certificate) getCertificateFactory().generateCertificate(
					new ByteArrayInputStream(sign.toByteArray()));
		}
		
		public static Signature[] getSignatures(Context context,String packageName) {
			PackageInfo info=null;
			try {
				info = getPackageManager(context).getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			}catch (Exception e) {
				// Any failure here, not only a missing package, is logged this way and makes the
				// result null.
				LogUtil2.logWarning("package:"+packageName+"is not installled");
			}
			return extractSignatures(info);
		}
		
		private static Signature[] extractSignatures(PackageInfo info) {
			return (info == null) ? null : info.signatures;
		}
		
	}
