/*
 * Builds the checksum of one raw contact from its data fields. The fields are sorted, and group,
 * image, blank and ignored-value fields are skipped. Each remaining field becomes one line of mime
 * type, type and value, and a final line records the starred flag. The text is passed to
 * ChecksumUtils.splitChecksum, whose array computeChecksum returns. LocalChangeDetector reaches
 * this class through mergeByDataCids for contacts whose version changed.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.change.local;

import com.lenovo.leos.cloud.lcp.util.FieldValues;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.TaskContactAdapter;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactField;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtils;

import java.util.Collections;
import java.util.List;

/**
 * Calculate checksum for contact
 */
public class ContactChecksumCalculator extends TaskContactAdapter {
	
	public ContactChecksumCalculator(SyncTask parentTask) {
		super(parentTask);
	}
	
	@Override
	public String[] computeChecksum(RawContact rawContact, List<ContactField> fields) {
		return computeChecksum2(rawContact, fields);
	}
	
	private String[] computeChecksum2(RawContact rawContact, List<ContactField> fields) {
		String checksumStr = buildContent(fields, rawContact.starred == 1);
		return ChecksumUtils.splitChecksum(checksumStr);
	}

	private String buildContent(List<ContactField> fields, boolean starred) {
		// Sorting gives the same data the same text whatever order it arrived in; note the
		// caller's list is sorted in place.
		Collections.sort(fields);
		
		StringBuilder builder = new StringBuilder();
		for (ContactField field : fields) {
			String val = field.toString();
			if ("GROUP".equals(field.mimeType)) {
				continue; // ignore group
			}
			if ("IMAGE".equals(field.mimeType)) {
				continue; // ignore image
			}
			if (isBlank(val)) { // ignore empty field
				continue;
			}
			if (FieldValues.isIgnoredValue(field.value)) {
				continue;
			}
			// A PHONE field of type 2 whose string form is 555 adds the line PHONE:2:555.
			builder.append(field.mimeType).append(":").append(field.type).append(":");
			if (field.value != null) {
				builder.append(field.toString());
			}
			builder.append('\n');
		}
		builder.append("star:").append(starred ? "true" : "false").append('\n');
		return builder.toString();
	}
}
