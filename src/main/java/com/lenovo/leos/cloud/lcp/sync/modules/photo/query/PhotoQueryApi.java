/*
 * Fetches album image lists from the server. A JSON request with the album id and optional paging
 * is gzipped and posted through HttpRequestMachine to a URI built by PhotoFileHelper. The gzipped
 * reply is decoded as UTF-8 and its photolist is turned into ImageInfo or TypedImageInfo objects.
 * ensureDefaultPaths fills in the endpoint paths lazily before requests are built. getAlbumImages
 * asks for the whole album by passing limit 0, and getAlbumImagesPage forwards to
 * getSortedAlbumImagesPage.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.query;

import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.data.ImageSource;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TypedImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoFileHelper;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.util.GzipUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoQueryApi implements ImageSource {

    private String albumQueryPath   = null;
    private String photoQueryPath   = null;
    private String revertPhotoPath  = null;
    private String countAllPath     = null;
    private String photoDeletePath  = null;

    private ChecksumDao checksumDao = null;

    private HttpRequestMachine httpClient;

    private ResponseParser parser;

    public PhotoQueryApi() {
        checksumDao = new ChecksumDao();
        httpClient = new HttpRequestMachine();
        parser = new ResponseParser();
    }

    /**
     * Sets each path only while it is still null, so a value already present is kept.
     */
    private void ensureDefaultPaths() {
        if (albumQueryPath == null){
            albumQueryPath = "v3" + "/albumquery";
        }
        if (photoQueryPath == null){
            photoQueryPath = "v4" + "/photoquery";
        }
        if (countAllPath == null){
            countAllPath = "v2" + "/countall";
        }
        if (photoDeletePath == null){
            photoDeletePath = "v4" + "/photodel";
        }
        if (revertPhotoPath == null){
            revertPhotoPath = "v3" + "/queryrevertphotoinfo";
        }
    }
 
    @Override
    public List<ImageInfo> getAlbumImages(String albumKey) throws JSONException,
            IOException, SyncException {
        ensureDefaultPaths();
        return getAlbumImagesPage(albumKey, 0, 0);
    }

    /**
     * A result of 0 means success. Any other code throws SyncException, which carries the code and
     * the raw response.
     */
    private List<ImageInfo> parsePhotoList(String albumKey, String responseData) throws JSONException,
            SyncException {
        ensureDefaultPaths();
        List<ImageInfo> photoList = new ArrayList<ImageInfo>();
        JSONObject json = new JSONObject(responseData);
        int result = json.optInt("result");
        if (result != 0) {
            // if the result code is incorrect, throw exception
            throw new SyncException("Query imageList error,errorCode:" + result + ",response:" + json.toString());
        } else {
            // success, analyse json
            JSONArray photos = json.optJSONArray("photolist");
            // When the response has no photolist array, photos is null and this call throws
            // NullPointerException.
            int length = photos.length();
            for (int i = 0; i < length; i++) {
                JSONObject photo = photos.getJSONObject(i);
                if (photo != null) {
                    ImageInfo info = new ImageInfo();
                    // mediaType 1 selects TypedImageInfo, the same encoding ChoiceImageInfo uses.
                    if (photo.optInt("mediaType") == 1){
                        info = new TypedImageInfo();
                    }
                    // The opt getters give 0 or an empty string for missing keys, so incomplete
                    // entries still produce an object.
                    info.mediaId = photo.optLong("id");
                    // The bucket comes from the requested album key, not from the response.
                    info.bucketName = albumKey;
                    info.originalName = photo.optString("name");
                    info.dataPath = photo.optString("url");
                    info.description = photo.optString("thumbnail");
                    info.size = photo.optLong("size");
                    info.thumbPath = photo.optString("downurl");
                    info.remoteId = photo.optString("cacheKey");
                    info.originalAdler = photo.optString("origin");
                    info.realAdler = photo.optString("compressed");
                    photoList.add(info);
                }
            }
        }
        return photoList;
    }

    @Override
    public List<ImageInfo> getSortedAlbumImagesPage(String albumKey, int offset, int limit)
            throws JSONException, IOException, SyncException {
        ensureDefaultPaths();
        // For example, with the default path this gives "v4/photoquery?ys=true".
        String url = photoQueryPath + "?ys=true";
        UriRoller uriRoller = PhotoFileHelper.createBuzzRoller(url);
        JSONObject req = new JSONObject();
        req.put("albumid", albumKey);
        // a limit of 0 requests the whole album
        if (limit != 0) {
            req.put("offset", offset);
            req.put("limit", limit);
        }
        String responseData = postRequest(uriRoller, req.toString(), true);
        return parsePhotoList(albumKey, responseData);
    }

    private String postRequest(UriRoller uriRoller, String req, boolean isGzip) throws IOException {
        // The request text is encoded with the platform default charset, while the reply is
        // decoded as UTF-8.
        byte[] inputBytes = req.getBytes();
        if (isGzip) {
            inputBytes = GzipUtil.gzip(inputBytes);
        }
        byte[] returnData = httpClient.postBinary(uriRoller, inputBytes);
        if (isGzip) {
            // When the request was gzipped, the reply is expected to be gzip-compressed as well
            // before it is decoded.
            returnData = GzipUtil.gunzipBytes(returnData);
        }
        String response = new String(returnData, "UTF-8");
        return response;
    }

    @Override
    public List<ImageInfo> getAlbumImagesPage(String albumKey, int offset, int limit)
            throws JSONException, IOException, SyncException {
        // The paged and sorted queries send the same request.
        return getSortedAlbumImagesPage(albumKey, offset, limit);
    }

    @Override
    public List<ImageInfo> getTimelineImagesPage(String timeline, int offset, int limit) {
        // Returns null, not an empty list, so callers must check for null before using the result.
        return null;
    }
}
