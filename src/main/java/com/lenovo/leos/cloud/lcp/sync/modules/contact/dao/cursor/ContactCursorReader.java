/*
 * Base for cursor scanners that turns one row of a contact data cursor into a ContactData, reading
 * columns by fixed position and looking up the row's cached source id for the current user.
 * Subclasses implement scan and call readContact per row.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.cursor;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;

public abstract class ContactCursorReader implements CursorScanner {
	
	protected Context context = ContextUtil.getContext();
	protected String currentUser;

	/**
	 * The user defaults to the host id from AppIdentity; the assert runs only when assertions are
	 * enabled.
	 */
	public ContactCursorReader() {
		assert context != null;
		currentUser = AppIdentity.getHostId();
	}
	
	public ContactCursorReader(String currentUser) {
		assert context != null;
		this.currentUser = currentUser;
	}
	
	/**
	 * The cursor's projection must list its 21 columns in exactly this order, data id at index 0
	 * through the two extra columns at 19 and 20; any exception is printed and the partly filled
	 * ContactData is still returned.
	 */
	public ContactData readContact(Cursor dataCursor) {
		ContactData data = new ContactData();
		try {
			data.id = dataCursor.getInt(0);
			data.mimeType = dataCursor.getString(1);
			data.rawContactId = dataCursor.getInt(2);
			data.value = dataCursor.getString(3);
			data.typeId = dataCursor.getString(4);
			data.customLabel = dataCursor.getString(5);
			data.dataFour = dataCursor.getString(6);
			data.dataFive = dataCursor.getString(7);
			data.dataSix = dataCursor.getString(8);
			data.dataSeven = dataCursor.getString(9);
			data.dataEight = dataCursor.getString(10);
			data.dataNine = dataCursor.getString(11);
			data.dataTen = dataCursor.getString(12);
			data.dataEleven = dataCursor.getString(13);
			data.dataTwelve = dataCursor.getString(14);
			data.dataThirteen = dataCursor.getString(15);
			data.dataFourteen = dataCursor.getString(16);
			data.dataBlob = dataCursor.getBlob(17);
			data.priority = dataCursor.getInt(18);
			
			// Null extra columns are not read, leaving those fields at their defaults.
			if (!dataCursor.isNull(19)) {
				data.extraOne = dataCursor.getString(19);
			}
			if (!dataCursor.isNull(20)) {
				data.extraTwo = dataCursor.getString(20);
			}
			
			data.sourceId = ContactCache.getCachedSid(data.rawContactId, currentUser);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return data;
	}
}
