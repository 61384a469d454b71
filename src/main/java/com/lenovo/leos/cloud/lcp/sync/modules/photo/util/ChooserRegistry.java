/*
 * Keeps a static map of image choosers keyed by album id, plus a queue of album ids to drop later.
 * register adds or replaces a chooser by id, markRemoved queues an id, and purgeRemoved applies
 * the queued removals and empties the queue. Readers get a list snapshot of the map, look up a
 * chooser, or total its counts.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择器注册
 */
public final class ChooserRegistry {
    private static Map<String , ImageChooser> choosers = new HashMap<String , ImageChooser>();
    private static List<String> removedKeys = new ArrayList<String>();

    public static List<ImageChooser> getChoosers() {
        List<ImageChooser> lst = new ArrayList<>();
        lst.addAll(choosers.values());
        return lst;
    }

    /**
     * The caller's way in: the album selection that the next photo backup or restore works on.
     */
    public static synchronized void register(ImageChooser chooser) {
        choosers.put(chooser.getAlbumId(), chooser);
    }

    /**
     * Removal is deferred, so the map stays untouched until purgeRemoved runs.
     */
    public static synchronized void markRemoved(String albumId) {
    	removedKeys.add(albumId);
    }

    public static synchronized void purgeRemoved() {
        for (String removedKey : removedKeys) {
            choosers.remove(removedKey);
        }
        removedKeys.clear();
    }

    public static ImageChooser findChooser(ImageInfo image) {
        ImageChooser c = null;
        for (ImageChooser imgChooser : choosers.values()) {
            // Matches the image's bucketName against each album id and returns the first hit, or
            // null when none matches.
            if (imgChooser.getAlbumId().equals(image.bucketName)) {
                c = imgChooser;
                break;
            }
        }
        return c;
    }

    public static int countImages() {
        int total = 0;
        if (choosers != null) {
            for (ImageChooser chooser : choosers.values()) {
                total += chooser.getRemainingCount();
            }
        }
        return total;
    }
}
