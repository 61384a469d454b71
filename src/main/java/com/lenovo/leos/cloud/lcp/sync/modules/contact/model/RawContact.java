/*
 * Plain holder for one raw contact: the row id, source id, dirty, deleted and starred flags, four
 * sync columns, account type and name, a list of ContactData rows, and a phone number and display
 * name. PhotoChecksum.fromRawContact reads its id and sourceId.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model;

import java.util.List;

/*
 * 联系人基础数据结构
 */
public class RawContact {

    public int id;

    public String sourceId;

    public int dirty;

    public int deleted;

    public int starred;
    
    public int status;

    public String sync1;

    public String sync2;

    public String sync3;

    public String sync4;

    public String accountType;

    public String accountName;

    public List<ContactData> dataRows;

    public String phoneNumber;

    public int flag;

    public String displayName;

    public RawContact() {
    }

    public RawContact(int rowID, String sid) {
        id = rowID;
        sourceId = sid;
    }

    /**
     * Stores a numeric source id as its decimal string. A null id stays null instead of becoming
     * the text "null".
     */
    public RawContact(int rowID, Long sid) {
        id = rowID;
        sourceId = sid == null ? null : String.valueOf(sid);
    }

    /**
     * Prints the scalar fields except status and flag, and leaves out dataRows. phoneNumber is
     * printed under the name phoneNo.
     */
    public String toString() {
        StringBuilder sb1 = new StringBuilder();
        sb1.append("_id=").append(id).append(',');
        sb1.append("sourceid=").append(sourceId).append(',');
        sb1.append("dirty=").append(dirty).append(',');
        sb1.append("deleted=").append(deleted).append(',');
        sb1.append("starred=").append(starred).append(',');
        sb1.append("sync1=").append(sync1).append(',');
        sb1.append("sync2=").append(sync2).append(',');
        sb1.append("sync3=").append(sync3).append(',');
        sb1.append("sync4=").append(sync4).append(',');
        sb1.append("accountType=").append(accountType).append(',');
        sb1.append("accountName=").append(accountName).append(',');
        sb1.append("phoneNo=").append(phoneNumber).append(',');
        sb1.append("displayName=").append(displayName);
        return sb1.toString();
    }

}
