/*
 * Converts an organization field between a JSON object in value and a ContactData row. Type names
 * map to ids through organizationTypes, where WORK is 1, unlike the address table. The company
 * travels in the row's value column and the title in dataFour.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

import org.json.JSONException;
import org.json.JSONObject;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;

public class OrganizationField extends ContactField {
    
    public static final ListBiMap<String, Integer> organizationTypes = new ListBiMap<String, Integer>();
    
    public OrganizationField() {
        super();
        this.mimeType = "ORGANIZATION";
    }

    static {
        organizationTypes.put("CUSTOM", 0);
        organizationTypes.put("WORK", 1);
        organizationTypes.put("OTHER", 2);
    }

    @Override
    protected Integer parseTypeId(String flagName) {
        return organizationTypes.get(flagName);
    }

    @Override
    protected String typeNameFor(int typeId) {
        return organizationTypes.getKey(typeId);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void writeValue(ContactData contactData) {
        // value must be a JSONObject or null; when it is null the row's company and title are left
        // unchanged, and a missing key is written as "".
        JSONObject jobj = (JSONObject) value;
        if (jobj != null) {
            contactData.value = jobj.optString("company");
            contactData.dataFour = jobj.optString("title");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void readValue(ContactData contactData) {
        JSONObject jobj = new JSONObject();
        try {
            putIfNotEmpty(jobj, "company", contactData.value);
            putIfNotEmpty(jobj, "title", contactData.dataFour);       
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
