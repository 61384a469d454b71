/*
 * Serves album and timeline media from local image and video sources through AlbumMediaQuery, as
 * one lazily created shared instance. listMedia sends TimelineAlbum instances to queryTimeline and
 * every other album to queryAlbum, both unsorted. Each query loads the whole matching set into
 * memory, optionally sorts it with ImageInfo.ImageInfoComparator, and returns a slice of up to end
 * items starting at skip.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.query.impl;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.data.ImageSource;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.data.VideoSource;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query2.AlbumMediaQuery;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimelineAlbum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query.LocalImageSource;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query.LocalVideoSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class TimelineAlbumQuery implements AlbumMediaQuery {

    private static TimelineAlbumQuery instance = null;
    private ImageSource albumSource = null;
    private VideoSource timelineSource = null;

    private TimelineAlbumQuery() {
        albumSource = new LocalImageSource();
        timelineSource = new LocalVideoSource();
    }

    public static synchronized TimelineAlbumQuery getInstance() {
        if (instance == null) {
            instance = new TimelineAlbumQuery();
        }
        return instance;
    }

    @Override
    public List<ImageInfo> listMedia(Album album, int skip, int albumDataLimit) throws JSONException, IOException, SyncException {
        // Dispatch depends on the runtime class of album, not on its id.
        if (album instanceof TimelineAlbum) {
            return queryTimeline(album.albumId, skip, albumDataLimit, false);
        } else {
            return queryAlbum(album.albumId, skip, albumDataLimit, false);
        }
    }

    public List<ImageInfo> queryAlbum(String albumId, int skip, int end , boolean sort) throws JSONException, IOException, SyncException {
        List<ImageInfo> lst = new ArrayList<>();
        // 特殊相册 id "-2"：取全部视频
        if("-2".equals(albumId)) {
            lst.addAll(timelineSource.getAllVideos());
        } else {
            lst.addAll(albumSource.getAlbumImages(albumId));
        }
        if (sort) {
            Collections.sort(lst, new ImageInfo.ImageInfoComparator());
        }
        // end is a count, not an index: with 120 items, skip 100 and end 50, to is 150 and clamps
        // to 120, so 20 items return. skip must not exceed the list size, or subList throws.
        int to = skip + end;
        if(to>=lst.size()) {
            to = lst.size();
        }
        // The slice is a view backed by the local list built above.
        return lst.subList(skip , to );
    }

    public List<ImageInfo> queryTimeline(String albumId, int skip, int end, boolean sort) {
        List<ImageInfo> lst = new ArrayList<>();
        // Images come first and videos after; without sort the result keeps that order.
        lst.addAll(albumSource.getTimelineImagesPage(albumId, 0, 0));
        lst.addAll(timelineSource.getTimelineVideos(albumId));
        if (sort) {
            Collections.sort(lst, new ImageInfo.ImageInfoComparator());
        }
        int to = skip + end;
        if(to>=lst.size()) {
            to = lst.size();
        }
        return lst.subList(skip, to);
    }

}
