/*
 * Serializable row holder for one file_info record: id, path and type, filled by FileInfoManager
 * while it scans the table.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.db;

import java.io.Serializable;

public class FileInfo implements Serializable {

    /**
     * Starts at 1 until setId overwrites it with the row's real _id.
     */
    private long id = 1 ;
    private String path;
    private String type;
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public void setType(String type) {
        this.type = type;
    }
     
}
