/*
 * Nickname field: parseTypeId and typeNameFor translate between type names and numeric ids using
 * the nicknameTypes table, with CUSTOM at 0, and defaultType supplies DEFAULT.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

public class NicknameField extends ContactField {
    
    /**
     * Filled once by the static block below and shared by every instance.
     */
    public static final ListBiMap<String, Integer> nicknameTypes = new ListBiMap<String, Integer>();
    
    public NicknameField() {
        super();
        this.mimeType = "NICKNAME";
    }

    static {
        nicknameTypes.put("CUSTOM", 0);
        nicknameTypes.put("DEFAULT", 1);
        nicknameTypes.put("OTHER_NAME", 2);
        nicknameTypes.put("MAIDEN_NAME", 3);
        nicknameTypes.put("SHORT_NAME", 4);
        nicknameTypes.put("INITIALS", 5);
    }

    @Override
    protected Integer parseTypeId(String typeName) {
        return nicknameTypes.get(typeName);
    }

    @Override
    protected String typeNameFor(int typeId) {
        return nicknameTypes.getKey(typeId);
    }
    
    protected String defaultType() {
        return "DEFAULT";
    }
}
