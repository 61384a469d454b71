/*
 * Reduces a phone field or string to its digits and drops the leading 86 from 13-digit numbers
 * that start with 861, so 8613812345678 becomes 13812345678.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

import android.text.TextUtils;

public class PhoneNumbers {

	public static String digitsOf(ContactField phone) {
		return phone == null ? "" : digitsOnly(phone.toString());
	}

	public static String digitsOnly(String phone) {
		if (TextUtils.isEmpty(phone))
			return "";

		String digits = phone.replaceAll("[^0-9]", "");
		if (digits.length() == 13 && digits.startsWith("861")) {
			digits = digits.substring(2);
		}

		return digits;
	}
}
