/*
 * Relation field whose fifteen type names, CUSTOM at 0 through SPOUSE at 14, map to numeric ids
 * through relationTypes. parseTypeId and typeNameFor look up in each direction, and RELATIVE is
 * the default type.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

public class RelationField extends ContactField {
    
    /**
     * One table shared by all instances and filled by the static block when the class loads; for
     * example, parseTypeId("FRIEND") returns 6.
     */
    public static final ListBiMap<String, Integer> relationTypes = new ListBiMap<String, Integer>();
    
    public RelationField() {
        super();
        this.mimeType = "RELATION";
    }

    static {
        relationTypes.put("CUSTOM", 0);
        relationTypes.put("ASSISTANT", 1);
        relationTypes.put("BROTHER", 2);
        relationTypes.put("CHILD", 3);
        relationTypes.put("DOMESTIC_PARTNER", 4);
        relationTypes.put("FATHER", 5);
        relationTypes.put("FRIEND", 6);
        relationTypes.put("MANAGER", 7);
        relationTypes.put("MOTHER", 8);
        relationTypes.put("PARENT", 9);
        relationTypes.put("PARTNER", 10);
        relationTypes.put("REFERRED_BY", 11);
        relationTypes.put("RELATIVE", 12);
        relationTypes.put("SISTER", 13);
        relationTypes.put("SPOUSE", 14);
    }

    @Override
    protected Integer parseTypeId(String typeName) {
        return relationTypes.get(typeName);
    }

    @Override
    protected String typeNameFor(int typeId) {
        return relationTypes.getKey(typeId);
    }
    
    protected String defaultType() {
        return "RELATIVE";
    }
    

}
