package com.lenovo.leos.cloud.lcp.sync.modules.photo.entity;

import com.activeandroid.a.a_2;
import com.activeandroid.a.b_2;
import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ActiveModel;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TypedImageInfo;

/**
 * Database row mirroring an ImageInfo. Fields map to differently named ones, for example downUrl
 * to thumbPath and thumbnail to description.
 */
@b_2(a = "choice_image_info")
public class ChoiceImageInfo extends ActiveModel {

    @a_2(a = "image_id")
    public long imageId;

    @a_2(a = "size")
    public long size;

    @a_2(a = "title")
    public String title;

    @a_2(a = "data_path")
    public String dataPath;

    @a_2(a = "down_url")
    public String downUrl;

    @a_2(a = "album_id")
    public String albumId;

    @a_2(a = "thumbnail")
    public String thumbnail;


    @a_2(a = "media_type")
    public int mediaType;

    @a_2(a = "album_name")
    public String albumName;

    @a_2(a = "is_backup")
    public int isBackup;

    @a_2(a = "cache_key")
    public String cacheKey;

    @a_2(a = "sync_cache_key")
    public String syncCacheKey;

    @a_2(a = "original_alder_key")
    public String originalAdlerKey;

    @a_2(a = "flag")
    public int flag;

    @Override
    public Object clone() {
        return copy();
    }

    public ChoiceImageInfo copy() {
        ChoiceImageInfo info = new ChoiceImageInfo();
        info.imageId = imageId;
        info.size = size;
        info.title = title;
        info.dataPath = dataPath;
        info.downUrl = downUrl;
        info.albumId = albumId;
        info.mediaType = mediaType;
        info.thumbnail = thumbnail;
        info.albumName = albumName;
        info.isBackup = isBackup;
        info.cacheKey = cacheKey;
        info.syncCacheKey = syncCacheKey;
        info.originalAdlerKey = originalAdlerKey;
        info.flag = flag;
        return info;
    }

    /**
     * These pairings must mirror toPhotoInfo so that a round trip keeps each value. flag is not
     * set here and stays 0. realAdler has no column and is dropped.
     */
    public static ChoiceImageInfo fromPhotoInfo(ImageInfo info) {
        ChoiceImageInfo dbInfo = new ChoiceImageInfo();
        dbInfo.imageId = info.mediaId;
        dbInfo.size = info.size;
        dbInfo.title = info.originalName;
        dbInfo.dataPath = info.dataPath;
        dbInfo.downUrl = info.thumbPath;
        dbInfo.albumId = info.bucketName;
        dbInfo.thumbnail = info.description;
        dbInfo.albumName = info.location;
        dbInfo.isBackup = info.backupState;
        dbInfo.cacheKey = info.remoteId;
        dbInfo.syncCacheKey = info.remotePath;
        dbInfo.originalAdlerKey = info.originalAdler;
        // mediaType 1 records a TypedImageInfo and 0 a plain ImageInfo; toPhotoInfo reads the
        // value back.
        if (info instanceof TypedImageInfo) {
            dbInfo.mediaType = 1;
        } else {
            dbInfo.mediaType = 0;
        }
        return dbInfo;
    }

    public static ImageInfo toPhotoInfo(ChoiceImageInfo dbInfo) {
        ImageInfo info;
        // Any value other than 1 yields a plain ImageInfo.
        switch (dbInfo.mediaType) {
            case 1:
                info = new TypedImageInfo();
                break;
            default:
                info = new ImageInfo();
                break;
        }
        info.mediaId = dbInfo.imageId;
        info.size = dbInfo.size;
        info.originalName = dbInfo.title;
        info.dataPath = dbInfo.dataPath;
        info.thumbPath = dbInfo.downUrl;
        info.bucketName = dbInfo.albumId;
        info.description = dbInfo.thumbnail;
        info.location = dbInfo.albumName;
        info.backupState = dbInfo.isBackup;
        info.remoteId = dbInfo.cacheKey;
        info.remotePath = dbInfo.syncCacheKey;
        info.originalAdler = dbInfo.originalAdlerKey;
        return info;
    }
}
