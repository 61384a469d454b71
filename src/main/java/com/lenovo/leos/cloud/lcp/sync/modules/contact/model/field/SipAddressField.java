/*
 * SIP address field whose type names CUSTOM, HOME, WORK and OTHER map to ids 0 to 3 through
 * sipTypes, in both directions; WORK is the default type.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

public class SipAddressField extends ContactField {

    public static final ListBiMap<String, Integer> sipTypes = new ListBiMap<String, Integer>();
    
    public SipAddressField() {
        super();
        this.mimeType = "SIPADDRESS";
    }
    
    static {
        sipTypes.put("CUSTOM", 0);
        sipTypes.put("HOME", 1);
        sipTypes.put("WORK", 2);
        sipTypes.put("OTHER", 3);
    }
    
    @Override
    protected Integer parseTypeId(String typeName) {
        return sipTypes.get(typeName);
    }

    @Override
    protected String typeNameFor(int typeId) {
        return sipTypes.getKey(typeId);
    }

    @Override
    protected String defaultType() {
        return "WORK";
    }

}
