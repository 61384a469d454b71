package com.lenovo.leos.cloud.lcp.file.entity;

/**
 * What the profile-file SDK uploads: every data source of the SDK is one.
 */
public interface Entity {

}
