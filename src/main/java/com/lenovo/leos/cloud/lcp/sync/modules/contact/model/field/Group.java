/*
 * Group membership field whose label is always "-1" on read and which writes no type id or custom
 * label to the row.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;

public class Group extends ContactField{
	public Group(){
		mimeType = "GROUP";
	}
	@Override
	protected void readType(ContactData data){
		type = "-1";
	}
	@Override
	protected void writeType(ContactData data){
	}
}
