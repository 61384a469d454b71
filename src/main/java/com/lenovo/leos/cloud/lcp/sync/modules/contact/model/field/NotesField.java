/*
 * Notes field that carries no type: writeType stores nothing and readType fixes type at "-1".
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;

public class NotesField extends ContactField {
    
    public NotesField() {
        this.mimeType = "NOTES";
    }

    @Override
    protected void writeType(ContactData contactData) {        
    }

    @Override
    protected void readType(ContactData contactData) {
        type = "-1";
    }
}
