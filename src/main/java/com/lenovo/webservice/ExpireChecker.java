/*
 * Turns an expiry timestamp string from the server into an expired flag and epoch milliseconds,
 * compared against the current clock.
 */
package com.lenovo.webservice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExpireChecker {
	public static class ExpireStatus{
		boolean expired;
		long expireMillis;
	}
	
	/**
	 * Null or unparseable input yields expired false and expireMillis 0, so such entries count as
	 * still valid. Parsing uses the device's default time zone.
	 */
	public static  ExpireStatus parseExpire(String dateString) {
		ExpireStatus expireStatus = new ExpireStatus();
		expireStatus.expired = false;
		
		if (dateString != null) {
			SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date expire = simpleDate.parse(dateString);
				expireStatus.expireMillis = expire.getTime();
				
				long date = System.currentTimeMillis();

				if (expireStatus.expireMillis < date) {
					expireStatus.expired = true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return expireStatus;
	}
}
