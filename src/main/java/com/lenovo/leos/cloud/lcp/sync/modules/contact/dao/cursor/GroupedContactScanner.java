/*
 * Walks a data cursor and groups consecutive rows with the same raw contact id into one RawContact
 * plus its field list, passing each group to a list visitor. Rows must arrive sorted by raw
 * contact id, otherwise one contact is split into several groups. An empty cursor visits nothing
 * and returns cur.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.cursor;

import android.database.Cursor;

import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;

import java.util.ArrayList;
import java.util.List;

public class GroupedContactScanner extends ContactCursorReader {

	private ContactDataOperator.ContactRecordListVisitor visitor;

	public GroupedContactScanner(String currentUser, ContactDataOperator.ContactRecordListVisitor visitor) {
		super(currentUser);
		this.visitor = visitor;
	}

	@Override
	public int scan(int totalRows, int cur, Cursor dataCursor) {
		int lastCid = -1;
		int curCount = 0;
		int totalCount = dataCursor.getCount();

		int tmpCur = cur;
		List<ContactData> fields = new ArrayList<ContactData>();
		// Rows with ids 7, 7, 9 and cur 0: contact 7 is visited at index 1 with two fields when
		// the 9 row is read, then contact 9 at index 2 on the last row, and 3 is returned.
		while (dataCursor.moveToNext()) {
			ContactData data = readContact(dataCursor);
			int cid = data.rawContactId;
			// rows of the previous raw contact are complete, hand them to the visitor
			if (lastCid != -1 && lastCid != cid) {
				if (fields.size() > 0) {
					RawContact rawContact = buildRawContact(fields);
					boolean keepGoing = visitor.visit(rawContact, fields, tmpCur - 1, totalRows);
					if (!keepGoing) {
						return tmpCur;
					}
					// The same list is cleared and reused, so a visitor must not keep it after
					// visit returns.
					fields.clear();
				}
			}

			curCount += 1;
			// last row of the cursor closes the final raw contact
			if (curCount == totalCount) {
				fields.add(data);
				RawContact rawContact = buildRawContact(fields);
				// This final visit's result is ignored because no rows are left.
				visitor.visit(rawContact, fields, tmpCur, totalRows);
			} else {
				fields.add(data);
				lastCid = cid;
			}

			tmpCur++;
		}
		
		return tmpCur;
	}
	
	private RawContact buildRawContact(List<ContactData> fields) {
		RawContact rawContact = new RawContact();
		rawContact.id = fields.get(0).rawContactId;
		// Id and starred come from the group's first row.
		rawContact.starred = fields.get(0).priority;
		rawContact.sourceId = ContactCache.getCachedSid(rawContact.id, currentUser);
		return rawContact;
	}
}
