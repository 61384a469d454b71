/*
 * Lunar birthday field with no type: writeType stores nothing and readType always sets type to
 * "-1".
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;

public class LunarBirthdayField extends ContactField {
    
    public LunarBirthdayField() {
        this.mimeType = "MIMETYPE_LUNAR_BIRTHDAY";
    }

    @Override
    protected void writeType(ContactData contactData) {
    }

    @Override
    protected void readType(ContactData contactData) {
        type = "-1";
    }

}
