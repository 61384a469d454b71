/*
 * Declares how callers get image lists: a whole album, a page of an album, a sorted page of an
 * album, or a page of one time-based grouping. Implementations return ImageInfo records and may
 * report cancellation or sync failure through the declared exceptions.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.data;

import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * 图片数据源
 */
public interface ImageSource {

    /**
     * 获得相册图片数据
     * 
     * @param albumId
     */
    public List<ImageInfo> getAlbumImages(String albumId) throws JSONException, IOException, CancelException , SyncException;

    /**
     * Returns the images of one album starting at position offset, with at most limit entries.
     */
    public List<ImageInfo> getAlbumImagesPage(String albumKey, int offset, int limit)
            throws JSONException, IOException, CancelException , SyncException;

    /**
     * Same paging as getAlbumImagesPage, but the images come back in sorted order.
     */
    public List<ImageInfo> getSortedAlbumImagesPage(String albumKey, int offset, int limit)
            throws JSONException, IOException, CancelException , SyncException;

    /**
     * 根据时间流获取每页图片列表
     * 
     * @param timeline
     * @param offset
     * @param limit
     */
    public List<ImageInfo> getTimelineImagesPage(String timeline, int offset, int limit);

}
