/*
 * Declares the one paging call PhotoCacheLoader uses to read an album's media; NormalAlbumQuery
 * and TimelineAlbumQuery implement it, and the loader picks one by album type.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.query2;

import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * 相册图片查询接口
 */
public interface AlbumMediaQuery {

	List<ImageInfo> listMedia(Album album, int skip, int albumDataLimit) throws CancelException, JSONException, IOException, SyncException;

}
