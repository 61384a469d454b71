/*
 * Computes per-contact checksums for TaskContactAdapter. A contact's fields are sorted, filtered
 * and written as "mimeType:type:text" lines, followed by a final star line, and ChecksumUtils
 * turns that text into the checksum strings.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.checksum.task;

import com.lenovo.leos.cloud.lcp.util.FieldValues;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.TaskContactAdapter;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactField;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtils;

import java.util.Collections;
import java.util.List;

/**
 * 联系人校验码计算
 */
public class ContactChecksumCalculator extends TaskContactAdapter {

	public ContactChecksumCalculator(SyncTask parentTask) {
		super(parentTask);
	}

	@Override
	public String[] computeChecksum(RawContact contact, List<ContactField> list) {
		return buildChecksumArray(contact, list);
	}

	private String[] buildChecksumArray(RawContact contact,
			List<ContactField> contactFields) {
		String s = buildChecksumString(contactFields, contact.starred == 1); // 生成联系人摘要
		return ChecksumUtils.toChecksums(s);
	}

	private String buildChecksumString(List<ContactField> list, boolean flag) {
		// Sorting first makes the summary independent of field order, so an unchanged contact
		// keeps the same checksum. The caller's list is sorted in place.
		Collections.sort(list);
		StringBuilder sb = new StringBuilder();
		for (ContactField cs : list) {
			String s = cs.toString();
			// GROUP and IMAGE fields, fields with blank text and values that FieldValues excludes
			// are skipped, so they never affect the checksum.
			if (!(!"GROUP".equals(cs.mimeType) && !"IMAGE".equals(cs.mimeType)
					&& !isBlank(s) && !FieldValues.isExcluded(cs.value)))
				continue;
			sb.append(cs.mimeType).append(":").append(cs.type).append(":");
			if (cs.value != null)
				sb.append(cs.toString());
			sb.append('\n');
		}
		// The starred flag is always the last line, so starring or unstarring a contact alone
		// changes its checksum.
		sb.append("star:").append((flag ? "true" : "false")).append('\n');
		return sb.toString();
	}

}
