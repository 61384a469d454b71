/*
 * Phone number field that maps type names to ids through phoneTypes and compares numbers by their
 * digits. equals treats two fields as equal when their mime types match and PhoneNumbers.digitsOf
 * gives the same result for both. toString reduces a String value to its digits.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

public final class PhoneField extends ContactField {
    
    /**
     * Filled once by the static block; parseTypeId and typeNameFor read it in both directions.
     */
    public static final ListBiMap<String, Integer> phoneTypes = new ListBiMap<String, Integer>();
    
    public PhoneField() {
        super();
        this.mimeType = "PHONE";
    }

    static {
        phoneTypes.put("CUSTOM", 0);
        phoneTypes.put("ASSISTANT", 19);
        phoneTypes.put("CALLBACK", 8);
        phoneTypes.put("CAR", 9);
        phoneTypes.put("COMPANY_MAIN", 10);
        phoneTypes.put("FAX_WORK", 4);
        phoneTypes.put("FAX_HOME", 5);
        phoneTypes.put("HOME", 1);
        phoneTypes.put("ISDN", 11);
        phoneTypes.put("MAIN", 12);
        phoneTypes.put("MMS", 20);
        phoneTypes.put("MOBILE", 2);
        phoneTypes.put("OTHER", 7);
        phoneTypes.put("OTHER_FAX", 13);
        phoneTypes.put("PAGER", 6);
        phoneTypes.put("RADIO", 14);
        phoneTypes.put("TELEX", 15);
        phoneTypes.put("TTY_TDD", 16);
        phoneTypes.put("WORK", 3);
        phoneTypes.put("WORK_MOBILE", 17);
        phoneTypes.put("WORK_PAGER", 18);
    }


    @Override
    protected Integer parseTypeId(String typeName) {
        return phoneTypes.get(typeName);
    }

    @Override
    protected String typeNameFor(int typeId) {
        return phoneTypes.getKey(typeId);
    }
    
    protected String defaultType() {
        return "WORK";
    }
 
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ContactField)) {
            return false;
        }
        return mimeType.equals(((ContactField) o).mimeType)
               && PhoneNumbers.digitsOf(this).equals(PhoneNumbers.digitsOf((ContactField) o));
    }
    
    public String toString() {
        if (value == null) {
            return "";
        } else if (value instanceof String) {
            // Every non-digit is removed, so "+1 (555) 010-2000" becomes "15550102000"; a value
            // that is not a String gives "".
            return ((String) value).replaceAll("[^0-9]", "");
        }
        return "";
    }
}
