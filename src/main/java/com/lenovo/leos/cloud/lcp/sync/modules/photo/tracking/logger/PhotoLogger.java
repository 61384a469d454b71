package com.lenovo.leos.cloud.lcp.sync.modules.photo.tracking.logger;

/**
 * Usage tracking of single photos (the maker's analytics, not available): it records nothing.
 */
public class PhotoLogger {
}
