/*
 * Keeps images awaiting processing in a local table, reads them back in pages and tracks progress
 * with a flag column. Rows are written by saveImages and loaded page by page. setFlagForImage sets
 * flag 1 on an image's rows, and clearFlag deletes all rows carrying a given flag value.
 * getPendingIds lists the image ids of rows whose flag is 0.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.query;

import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ModelDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.entity.ChoiceImageInfo;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.util.ArrayList;
import java.util.List;

/**
 * 待处理图片的数据库存储
 */
public class ImageDbStore {
   
    private ModelDao<ChoiceImageInfo> imageTable = new ModelDao<ChoiceImageInfo>(ChoiceImageInfo.class);
    
    /**
     * Converts one page of stored rows back to ImageInfo, and returns an empty list rather than
     * null when the query yields nothing.
     */
    public synchronized List<ImageInfo> loadPendingImages(int startPos, int pageSize) {
        List<ImageInfo> imageList = new ArrayList<ImageInfo>();
        List<ChoiceImageInfo> dbList = imageTable.queryPage(startPos, pageSize);
        LogUtil2.logDebug("ImageDbStore", " dbList size is" + (dbList == null ? "null" : dbList.size()));
        if (dbList != null) {
            for (ChoiceImageInfo dbImageInfo : dbList) {
                imageList.add(ChoiceImageInfo.toPhotoInfo(dbImageInfo));
            }
        }
        return imageList;
    }
    
    public synchronized long saveImages(List<ImageInfo> imageInfo) {
        // A null list returns -1 without touching the table; otherwise the count or id from
        // saveAll is passed straight through.
        if (imageInfo == null) {
            return -1;
        }
        List<ChoiceImageInfo> dbInfos = new ArrayList<ChoiceImageInfo>();
        for (ImageInfo info : imageInfo) {
            dbInfos.add(ChoiceImageInfo.fromPhotoInfo(info));
        }
        return imageTable.saveAll(dbInfos);
    }
    

    public synchronized void clearAll() {
        imageTable.deleteAll();
    }
    
    public void setFlagForImage(ImageInfo info) {
        imageTable.update("flag = ?", new Object[] {1}, "image_id = ?", new Object[] {info.mediaId});
    }
    
    public void clearFlag(int flag) {
        imageTable.delete("flag = ? ", new Object[] {flag});
    }

    public List<Long> getPendingIds() {
        List<Long> idList = new ArrayList<Long>();
        List<ChoiceImageInfo> imageList = imageTable.query("flag = ?", new Object[] {0});
        if (imageList != null) {
            for (ChoiceImageInfo dbImageInfo : imageList) {
                idList.add(dbImageInfo.imageId);
            }
        }
        return idList;
    }
}
