/*
 * Converts a postal address between a JSON object held in value and the numbered columns of a
 * ContactData row. Address type names map to numeric ids through addressTypes. writeValue and
 * readValue mirror each other, pairing each of the seven JSON keys with one column from dataFour
 * to dataTen.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

import org.json.JSONException;
import org.json.JSONObject;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;

public class AddressField extends ContactField {
    
    /**
     * Two-way table between type names and numeric ids; parseTypeId looks up by name and
     * typeNameFor by id.
     */
    public static final ListBiMap<String, Integer> addressTypes = new ListBiMap<String, Integer>();
    
    public AddressField() {
        super();
        this.mimeType = "ADDRESS";
    }

    static {
        addressTypes.put("CUSTOM", 0);
        addressTypes.put("HOME", 1);
        addressTypes.put("WORK", 2);
        addressTypes.put("OTHER", 3);
    }

    @Override
    protected Integer parseTypeId(String typeName) {
        return addressTypes.get(typeName);
    }

    @Override
    protected String typeNameFor(int typeId) {
        return addressTypes.getKey(typeId);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void writeValue(ContactData contactData) {
        // value must be a JSONObject or null here, or the cast throws; when it is null the row's
        // address columns are left as they were.
        JSONObject jobj = (JSONObject) value;
        if (jobj != null) {
            // optString gives an empty string for a missing key, so absent parts are written as ""
            // rather than null.
            contactData.dataFour = jobj.optString("street");
            contactData.dataFive = jobj.optString("pobox");
            contactData.dataSix = jobj.optString("neighborhood");
            contactData.dataSeven = jobj.optString("city");
            contactData.dataEight = jobj.optString("state");
            contactData.dataNine = jobj.optString("postalCode");
            contactData.dataTen = jobj.optString("country");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void readValue(ContactData contactData) {
        JSONObject jobj = new JSONObject();
        try {
            putIfNotEmpty(jobj, "street", contactData.dataFour);
            putIfNotEmpty(jobj, "pobox", contactData.dataFive);
            putIfNotEmpty(jobj, "neighborhood", contactData.dataSix);
            putIfNotEmpty(jobj, "city", contactData.dataSeven);
            putIfNotEmpty(jobj, "state", contactData.dataEight);
            putIfNotEmpty(jobj, "postalCode", contactData.dataNine);
            putIfNotEmpty(jobj, "country", contactData.dataTen);
        } catch (JSONException e) {
            e.printStackTrace();
            jobj = null;
        }
        value = jobj;    
    }
    
    @Override
    protected String defaultType() {
        return "WORK";
    }
}
