/*
 * Serializable holder for one raw contact's account, its client-side version and two lists, parsed
 * ContactField entries and raw SyncRecord entries, both starting empty.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.SyncRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactDetail implements Serializable {

	public int rawContactId;

	public String accountType;

	public String accountName;
	
	//客户端记录的版本
	public int version;

	//装载的Data数据
	public List<ContactField> fields = new ArrayList<ContactField>();
	//原始的Data数据
	public List<SyncRecord> rawFields = new ArrayList<SyncRecord>();

	/**
	 * Both start as null, and no code in this class sets them.
	 */
	public ContactField currentField = null;
	public ContactField previousField = null;

	public ContactDetail() {
	}

}
