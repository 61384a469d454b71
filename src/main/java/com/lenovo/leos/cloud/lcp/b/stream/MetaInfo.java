/*
 * Marker type bounding the metadata a data source may carry; it declares no members.
 */
package com.lenovo.leos.cloud.lcp.b.stream;

public interface MetaInfo {

}
