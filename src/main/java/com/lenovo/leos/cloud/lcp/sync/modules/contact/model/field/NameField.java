/*
 * Converts a structured name between a JSON object in value and columns of a ContactData row, and
 * keeps the row's display name aside in displayName. The field carries no type: writeType stores
 * nothing and readType fixes type at "-1". canonicalJson reduces the name parts to a sorted
 * character string, so names that differ only in part order, spacing or punctuation yield the same
 * string.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;

public class NameField extends ContactField {
    
    private String displayName;
    
    public NameField() {
        super();
        this.mimeType = "NAME";
    }
       
    @Override
    protected void writeType(ContactData contactData) {
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void writeValue(ContactData contactData) {
        JSONObject jobj = (JSONObject) value;                
        if (jobj != null) {
            // givenName and familyName go into the typeId and customLabel columns, which this
            // field's empty writeType leaves free; missing keys are written as "".
            contactData.typeId = jobj.optString("givenName");            
            contactData.customLabel = jobj.optString("familyName");            
            contactData.dataFour = jobj.optString("prefix");            
            contactData.dataFive = jobj.optString("middleName");            
            contactData.dataSix = jobj.optString("suffix");			
			contactData.dataNine = jobj.optString("pinyin");            
        }      
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void readValue(ContactData contactData) {
        JSONObject jobj = new JSONObject();
        try {
            putIfNotEmpty(jobj, "givenName", contactData.typeId);
            putIfNotEmpty(jobj, "familyName", contactData.customLabel);                
            putIfNotEmpty(jobj, "prefix", contactData.dataFour);                
            putIfNotEmpty(jobj, "middleName", contactData.dataFive);                
            putIfNotEmpty(jobj, "suffix", contactData.dataSix);   
			putIfNotEmpty(jobj, "pinyin", contactData.dataNine);             
        } catch (JSONException e) {
            e.printStackTrace();
            jobj = null;
        }
        // displayName is taken from the row's value column, not from the JSON parts.
        displayName = contactData.value;
        value = jobj;
    }
    
    protected String canonicalJson(JSONObject json) {
        if (json == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            appendField(sb, json, "givenName");
            appendField(sb, json, "familyName");
            appendField(sb, json, "middleName");
            appendField(sb, json, "suffix");
            // Tabs, spaces, commas and periods are dropped, then characters are sorted by code, so
            // "Lee, Ann" and "Ann Lee" both become "ALeenn"; prefix and pinyin take no part.
            String str = sb.toString().replaceAll("[\\t ,.]", "");
            char[] c = str.toCharArray();
            Arrays.sort(c);
            return new String(c);
        }
    }

    @Override
    protected void readType(ContactData contactData) {
        type = "-1";
    }
}
