package com.lenovo.leos.cloud.lcp.sync.modules.photo.helper;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.util.Checksum;

import java.io.File;
import java.util.List;

/**
 * Readies a batch of images for the server's backup check: each image without a fingerprint gets
 * its file's checksum, the key the check and the upload name it by.
 */
public class PhotoUploader {
    private List<ImageInfo> images;

    public void setImages(List<ImageInfo> images) {
        this.images = images;
    }

    public void upload() {
        for (ImageInfo image : images) {
            File file = TextUtils.isEmpty(image.dataPath) ? null : new File(image.dataPath);
            if (TextUtils.isEmpty(image.originalAdler) && file != null && file.isFile()) {
                image.originalAdler = Checksum.fileChecksum(file);
            }
        }
    }
}
