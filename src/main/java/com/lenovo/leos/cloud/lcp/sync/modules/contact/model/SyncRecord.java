/*
 * Serializable record of a row id, a source id, a checksum string, a count and a state, with
 * public fields only.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model;

import java.io.Serializable;

public class SyncRecord implements Serializable {

	public int id;

	public String sourceId;

	public String checksum;
	
	public int count;
	
	public int state;

}
