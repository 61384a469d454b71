/*
 * Website field that maps eight type names to ids 0 to 7 through websiteTypes. parseTypeId looks
 * up by name and typeNameFor by id, and WORK is the default type.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

public class WebsitesField extends ContactField {
    
    /**
     * Here WORK is 5, while HOME is 4 and HOMEPAGE 1, so the ids differ from those in the address
     * table.
     */
    public static final ListBiMap<String, Integer> websiteTypes = new ListBiMap<String, Integer>();
    
    public WebsitesField() {
        super();
        this.mimeType = "WEBSITES";
    }

    static {
        websiteTypes.put("CUSTOM", 0);
        websiteTypes.put("HOMEPAGE", 1);
        websiteTypes.put("BLOG", 2);
        websiteTypes.put("PROFILE", 3);
        websiteTypes.put("HOME", 4);
        websiteTypes.put("WORK", 5);
        websiteTypes.put("FTP", 6);
        websiteTypes.put("OTHER", 7);
    }

    @Override
    protected Integer parseTypeId(String typeName) {
        return websiteTypes.get(typeName);
    }

    @Override
    protected String typeNameFor(int typeId) {
        return websiteTypes.getKey(typeId);
    }
    
    @Override
    protected String defaultType() {
        return "WORK";
    }
}
