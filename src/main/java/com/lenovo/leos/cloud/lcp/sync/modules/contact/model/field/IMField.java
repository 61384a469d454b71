/*
 * Converts an instant-messaging field and stores its protocol as the field type. writeType puts
 * the protocol id in dataFive; for a name not in imProtocols it stores -1 there and puts the raw
 * name in dataSix. readType reverses this, reading dataSix back when the id is -1. Equality
 * combines mime type, type and the string form of the field.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;

public class IMField extends ContactField {

    public static final ListBiMap<String, Integer> generalTypes = new ListBiMap<String, Integer>();
    public static final ListBiMap<String, Integer> imProtocols = new ListBiMap<String, Integer>();
    
    static {
        generalTypes.put("CUSTOM", 0);
        generalTypes.put("HOME", 1);
        generalTypes.put("WORK", 2);
        generalTypes.put("OTHER", 3);
    }
    
    static {
        imProtocols.put("CUSTOM", -1);
        imProtocols.put("AIM", 0);
        imProtocols.put("MSN", 1);
        imProtocols.put("YAHOO", 2);
        imProtocols.put("SKYPE", 3);
        imProtocols.put("QQ", 4);
        imProtocols.put("GOOGLE_TALK", 5);
        imProtocols.put("ICQ", 6);
        imProtocols.put("JABBER", 7);
        imProtocols.put("NETMEETING", 8);
    }
    
    public IMField() {
        super();
        this.mimeType = "IM";
    }

    @Override
    protected void writeType(ContactData contactData) {
        Integer typeId = imProtocols.get(type);
        // Example: type "Work chat" has no entry, so dataFive becomes "-1" and dataSix holds "Work
        // chat".
        if (typeId == null) {
            contactData.dataFive = String.valueOf(-1);
            contactData.dataSix = type;
        } else {
            contactData.dataFive = String.valueOf(typeId);
        }
    }

    @Override
    protected void readType(ContactData contactData) {
        try {
            if (contactData != null && contactData.dataFive != null) {
                // A non-numeric dataFive throws here; the catch only logs it, and the null check
                // below still applies.
                int typeId = Integer.parseInt(contactData.dataFive);
                if (-1 == typeId) {
                    type = contactData.dataSix;
                } else {
                    type = typeNameFor(typeId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any path that leaves type null, including a missing row or dataFive, falls back to
        // defaultType, which is QQ.
        if (type == null) {
            type = defaultType();
        }
    }

    @Override
    protected Integer parseTypeId(String typeName) {
        return imProtocols.get(typeName);
    }


    @Override
    protected String typeNameFor(int typeId) {
        return imProtocols.getKey(typeId);
    }

    @Override
    protected String defaultType() {
        return "QQ";
    }
    
    
    public boolean equals(Object o) {
        if (o  == null || !(o instanceof ContactField)) {
            return false;
        }
        
        // Two IM fields match only when mime type, protocol name and toString all agree; type must
        // be non-null here.
        return mimeType.equals(((ContactField) o).mimeType) 
               && type.equals(((ContactField) o).type)
               && toString().equals(o.toString());

    }
}
