/*
 * Email field with the protocol name EMAIL and label ids from typeIds, for example HOME is 1 and
 * WORK is 2. A row type id that has no name falls back to WORK.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

public class Email extends ContactField {

	public static final ListBiMap<String, Integer> typeIds = new ListBiMap<String, Integer>();
	static {
		typeIds.put("CUSTOM", 0);
		typeIds.put("HOME", 1);
		typeIds.put("WORK", 2);
		typeIds.put("OTHER", 3);
		typeIds.put("MOBILE", 4);
	}

	public Email() {
		this.mimeType = "EMAIL";
	}

	@Override
	protected Integer parseTypeId(String label) {
		return typeIds.get(label);
	}

	@Override
	protected String typeNameFor(int type) {
		return typeIds.getKey(type);
	}

	@Override
	protected String defaultType() {
		return "WORK";
	}
}
