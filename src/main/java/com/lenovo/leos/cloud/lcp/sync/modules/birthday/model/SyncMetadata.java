/*
 * Describes one row that links a client-side id to a server id for one user and one record type,
 * plus five spare string fields. The static contentCrcEnabled switch is shared by every instance.
 * BirthdayCacheManager writes a content checksum into extra3 only while it is true. toString
 * reports version 2 when it is on and 1 when it is off.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.birthday.model;

public class SyncMetadata {
    /**
     * Global and mutable: flipping it affects every later store and log line, not just one record.
     */
    public static boolean contentCrcEnabled = false;

    /**
     * BirthdayCacheManager treats a value above 0 as an inserted database row and 0 or less as a
     * row not yet stored.
     */
    private long localId; // 本地ID
    private long cid; // Client端ID
    /**
     * Used as the key of every BirthdayCacheManager map, so two records with the same sid
     * overwrite each other there.
     */
    private long sid; // 服务端数据标识

    private String userName;

    /**
     * Values 1, 2 and 3 pick the birthday, calendar and other id maps in BirthdayCacheManager;
     * other values get no id mapping.
     */
    private int type; // 私有数据类型

    private String extra1; // extra fields

    private String extra2;

    // content_crc，仅在contentCrcEnabled时写入
    private String extra3;

    private String extra4;

    private String extra5;

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public long getSid() {
        return sid;
    }

    public void setSid(long sid) {
        this.sid = sid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    public String getExtra3() {
        return extra3;
    }

    public void setExtra3(String extra3) {
        this.extra3 = extra3;
    }

    public String getExtra4() {
        return extra4;
    }

    public void setExtra4(String extra4) {
        this.extra4 = extra4;
    }

    public String getExtra5() {
        return extra5;
    }

    public void setExtra5(String extra5) {
        this.extra5 = extra5;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("SyncMetadata[id=").append(localId).append(", ");
        buf.append("cid=").append(cid).append(", ");
        buf.append("sid=").append(sid).append(", ");
        buf.append("userName=").append(userName).append(", ");
        buf.append("type=").append(type).append(", ");
        buf.append("ex1=").append(extra1).append(", ");
        buf.append("ex2=").append(extra2).append(", ");
        buf.append("ex3=").append(extra3).append(", ");
        buf.append("ex4=").append(extra4).append(", ");
        buf.append("ex5=").append(extra5).append(", ");
        // The version shown depends on the global switch at print time, not on whether this record
        // has a value in extra3.
        buf.append("version=").append(contentCrcEnabled ? 2 : 1).append("]");
        return buf.toString();
    }
}
