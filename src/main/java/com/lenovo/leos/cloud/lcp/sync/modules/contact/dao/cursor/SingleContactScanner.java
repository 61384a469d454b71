/*
 * Passes each row of a data cursor to an entry visitor as a ContactData, numbering rows from cur,
 * until the visitor returns false.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.cursor;

import android.database.Cursor;

import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;

public class SingleContactScanner extends ContactCursorReader {

	private ContactDataOperator.ContactEntryVisitor visitor;

	public SingleContactScanner(String currentUser, ContactDataOperator.ContactEntryVisitor visitor) {
		super(currentUser);
		this.visitor = visitor;
	}

	@Override
	public int scan(int totalRows, int cur, Cursor dataCursor) {
		int tmpCur = cur;
		while (dataCursor.moveToNext()) {
			ContactData contactData = readContact(dataCursor);
			boolean keepGoing = visitor.visit(contactData, tmpCur++, totalRows);
			if (!keepGoing) {
				break;
			}
		}

		// Points one past the last visited row: with cur 10 and a stop on the first row, 11 is
		// returned.
		return tmpCur;
	}
}
