/*
 * Lists the states an app can be in during backup and restore, each with a fixed integer code:
 * NOT_EXISTS is -1 and the others run from 0 to 5.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

public enum AppStatus {
    /** 数据不存在 */
    NOT_EXISTS(-1),
    /** 数据存在 */
    EXISTS(0),
    /** 数据已经备份 */
    BACKUPED(1),
    /** 新版本 */
    NEW_VERSION(2),
    /** 没有安装 */
    NOT_INSTALL(3),
    /** 已安装 */
    INSTALLED(4),
    /** 不兼容 */
    NOT_COMPATIBLE(5);

    private int code;

    private AppStatus(int code) {
        this.code = code;
    }
}
