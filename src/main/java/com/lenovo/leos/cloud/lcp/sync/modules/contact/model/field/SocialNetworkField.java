/*
 * Social network field that maps four network names to ids 1 to 4 through socialTypes, with KIXIN
 * as the default type.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

public class SocialNetworkField extends ContactField {
    
    /**
     * Unlike the other tables here, it has no CUSTOM entry and no id 0.
     */
    public static final ListBiMap<String, Integer> socialTypes = new ListBiMap<String, Integer>();

    public SocialNetworkField() {
        super();
        this.mimeType = "SOCIALNETWORK";
    }
    
    static {
        socialTypes.put("KIXIN", 1);
        socialTypes.put("RENREN", 2);
        socialTypes.put("YAHOO", 3);
        socialTypes.put("OTHER", 4);
    }

    @Override
    protected Integer parseTypeId(String typeName) {
        return socialTypes.get(typeName);
    }

    @Override
    protected String typeNameFor(int typeId) {
        return socialTypes.getKey(typeId);
    }

    protected String defaultType() {
        return "KIXIN";
    }
}
