/*
 * Photo field that carries the image as a Base64 string in value and as raw bytes in the row's
 * dataBlob. It has no type, so readType fixes type at "-1".
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

import android.util.Base64;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;

public class PhotoField extends ContactField {

    public PhotoField() {
        this.mimeType = "IMAGE";
    }

    @Override
    protected void writeType(ContactData contactData) {
    }
    
    protected void writeValue(ContactData contactData) {
        if (value != null) {
            try {
                // Input that is not valid Base64 leaves dataBlob null instead of failing the
                // write.
                contactData.dataBlob = Base64.decode(value.toString(), Base64.DEFAULT);
            } catch (Exception e) {
                contactData.dataBlob = null;
            }
        } 
    }
    
    protected void readValue(ContactData contactData) {
        // An empty or missing blob leaves value as it was.
        if (contactData.dataBlob != null && contactData.dataBlob.length > 0) {
            value = Base64.encodeToString(contactData.dataBlob, Base64.DEFAULT);
        }
    }    

    @Override
    protected void readType(ContactData contactData) {
        type = "-1";
    }
}
