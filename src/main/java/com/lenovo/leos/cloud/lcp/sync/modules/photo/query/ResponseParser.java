package com.lenovo.leos.cloud.lcp.sync.modules.photo.query;

/**
 * The reply parser PhotoQueryApi holds; its replies are read in place, so it has no members.
 */
class ResponseParser {
}
