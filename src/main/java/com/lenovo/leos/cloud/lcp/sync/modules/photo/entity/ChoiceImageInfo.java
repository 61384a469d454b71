/*
 * Database row for choice_image_info that mirrors an ImageInfo, so a chosen image can be stored
 * and rebuilt later. fromPhotoInfo and toPhotoInfo map the fields one to one under different
 * names: thumbPath goes to down_url, bucketName to album_id, description to thumbnail, location to
 * album_name, remoteId to cache_key and remotePath to sync_cache_key. The ImageInfo subclass is
 * stored as mediaType, 1 for TypedImageInfo and 0 otherwise, so a round trip restores the same
 * class. flag is carried only by copy and is set by neither conversion.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ActiveModel;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TypedImageInfo;

@Table(name = "choice_image_info")
public class ChoiceImageInfo extends ActiveModel<ChoiceImageInfo> {

    @Column(name = "image_id")
    public long imageId;

    @Column(name = "size")
    public long size;

    @Column(name = "title")
    public String title;

    @Column(name = "data_path")
    public String dataPath;

    @Column(name = "down_url")
    public String downUrl;

    @Column(name = "album_id")
    public String albumId;

    @Column(name = "thumbnail")
    public String thumbnail;


    @Column(name = "media_type")
    public int mediaType;

    @Column(name = "album_name")
    public String albumName;

    @Column(name = "is_backup")
    public int isBackup;

    @Column(name = "cache_key")
    public String cacheKey;

    @Column(name = "sync_cache_key")
    public String syncCacheKey;

    /**
     * The database column is named original_alder_key, which differs from the field name. Queries
     * must use the column name.
     */
    @Column(name = "original_alder_key")
    public String originalAdlerKey;

    @Column(name = "flag")
    public int flag;

    @Override
    public ChoiceImageInfo clone() {
        return copy();
    }

    /**
     * Copies all fourteen column fields, flag included.
     */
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
        // An instanceof check, so any subclass of TypedImageInfo is also stored as 1.
        if (info instanceof TypedImageInfo) {
            dbInfo.mediaType = 1;
        } else {
            dbInfo.mediaType = 0;
        }
        return dbInfo;
    }

    /**
     * Reverses fromPhotoInfo field by field. For example, a row with mediaType 1 and cache_key "k"
     * becomes a TypedImageInfo whose remoteId is "k".
     */
    public static ImageInfo toPhotoInfo(ChoiceImageInfo dbInfo) {
        ImageInfo info;
        // Any value other than 1, including unexpected ones, produces a plain ImageInfo.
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
