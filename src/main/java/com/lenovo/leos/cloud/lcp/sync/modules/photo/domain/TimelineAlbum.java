/*
 * Adds nothing to Album; it only gives timeline albums their own type.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

public class TimelineAlbum extends Album
{
}
