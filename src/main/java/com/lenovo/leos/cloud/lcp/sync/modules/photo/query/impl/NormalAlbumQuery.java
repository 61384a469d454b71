/*
 * Serves album image pages from a PhotoQueryApi source through the AlbumMediaQuery interface, as
 * one lazily created shared instance. listMedia forwards to queryAlbum unsorted, and queryAlbum
 * picks the sorted or plain page call on the source, passing skip and end through unchanged.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.query.impl;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.data.ImageSource;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query2.AlbumMediaQuery;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query.PhotoQueryApi;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class NormalAlbumQuery implements AlbumMediaQuery {
    private static NormalAlbumQuery instance = null;
    private ImageSource dataSource = null;
    private HttpRequestMachine helper;

    private NormalAlbumQuery() {
        dataSource = new PhotoQueryApi();
        helper = new HttpRequestMachine();
    }

    /**
     * Synchronized on the class so concurrent first calls build only one instance.
     */
    public static synchronized NormalAlbumQuery getInstance() {
        if (instance == null) {
            instance = new NormalAlbumQuery();
        }
        return instance;
    }

    public List<ImageInfo> queryAlbum(String albumId, int skip, int end, boolean sort) throws JSONException, IOException, SyncException {
        List<ImageInfo> lst;
        // sort true uses getSortedAlbumImagesPage and false uses getAlbumImagesPage; any exception
        // from the source propagates to the caller.
        lst = sort ? dataSource.getSortedAlbumImagesPage(albumId, skip, end) : dataSource.getAlbumImagesPage(albumId, skip, end);
        return lst;
    }

    @Override
    public List<ImageInfo> listMedia(Album album, int skip, int albumDataLimit) throws JSONException, IOException, SyncException {
        // albumDataLimit is passed as end, and results are never sorted on this path.
        return queryAlbum(album.albumId, skip, albumDataLimit, false);
    }

}
