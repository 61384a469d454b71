/*
 * Sorts result codes into success, conflict and retryable; retryable means any non-success code
 * except 1, 699 and 6.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

public class ResultCodes {
	public static boolean isSuccess(int result) {
		return result == 0 || result == 110 || result == 100;
	}
	
	public static boolean isRetryable(int result) {
		return !isSuccess(result)
			&& result != 1
			&& result != 699
			&& result != 6;
	}
	
	public static boolean isConflict(int result) {
		return result == 4;
	}
}
