/*
 * Declares an empty marker type that PackageCache implements; it requires no methods.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cache;

public interface PackageRecord {
}
