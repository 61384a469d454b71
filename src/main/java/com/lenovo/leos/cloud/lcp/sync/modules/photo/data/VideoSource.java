/*
 * Declares how callers get video records, either all at once or limited to one time-based
 * grouping, as TypedImageInfo lists.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.data;

import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TypedImageInfo;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * 视频数据源
 */
public interface VideoSource {

    /**
     * 获得所有视频数据
     */
    public List<TypedImageInfo> getAllVideos() throws JSONException, IOException, CancelException;

    /**
     * Unlike getAllVideos, this declares no checked exceptions.
     */
    public List<TypedImageInfo> getTimelineVideos(String timeline);

}
