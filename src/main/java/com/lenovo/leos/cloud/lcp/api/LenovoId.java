/*
 * Source of service tickets per realm, with and without a cache flag.
 */
package com.lenovo.leos.cloud.lcp.api;

import com.lenovo.leos.cloud.lcp.app.LsfWrapper;

import java.io.Serializable;

public abstract interface LenovoId extends Serializable{
	public abstract String getServiceTicket(String realmId);
	public abstract String getServiceTicket(String realmId, boolean isUseCache); 
	
	/**
	 * Passes both lookups straight to LsfWrapper. It holds no fields, so serializing it carries no
	 * state.
	 */
	public static class Impl implements LenovoId {
		@Override
		public String getServiceTicket(String realmId) {
			return LsfWrapper.getServiceTicket(realmId);
		}

		@Override
		public String getServiceTicket(String realmId, boolean isUseCache) {
			return LsfWrapper.getServiceTicket(realmId, isUseCache);
		}
	}
	
}
