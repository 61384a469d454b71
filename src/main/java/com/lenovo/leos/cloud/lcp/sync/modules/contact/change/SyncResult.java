/*
 * Serializable record of one sync's outcome: a result code plus counts of added, updated and
 * deleted items, which toString prints as one comma-separated line.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.change;

import java.io.Serializable;

public class SyncResult implements Serializable {
    public int resultCode;
    public int addCount;
    public int updateCount;
    public int deleteCount;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("result:").append(resultCode);
        sb.append(",add:").append(addCount);
        sb.append(",update:").append(updateCount);
        sb.append(",delete:").append(deleteCount);
        return sb.toString();
    }
}
