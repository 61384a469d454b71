package com.lenovo.leos.cloud.lcp.sync.modules.photo.tracking.logger;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import java.util.List;

/**
 * Usage tracking of the albums a photo task works on (the maker's analytics, not available): it
 * records nothing.
 */
public class AlbumLogger {

    public void saveChoosers(List<ImageChooser> choosers) {
    }

    public void record(String albumId, ImageInfo info, boolean isBackup) {
    }
}
