package com.lenovo.leos.cloud.lcp.sync.modules.photo.entity;

import com.activeandroid.a.a_2;
import com.activeandroid.a.b_2;
import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ActiveModel;

/**
 * Checksum row keyed by uid. ChecksumDao treats a row as complete only when originalAdler and
 * compressAdler are both non-null.
 */
@b_2(a = "photo_checksum")
public class PhotoChecksum extends ActiveModel {

    @a_2(a = "uid", g = true)
    public String uid;

    @a_2(a = "original_adler")
    public String originalAdler;

    @a_2(a = "compress_adler")
    public String compressAdler;

    @a_2(a = "is_backup")
    public int isBackup;

    @a_2(a = "mark")
    public long mark;

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Copies all five mapped fields into a new object.
     */
    public PhotoChecksum copy() {
        PhotoChecksum vo = new PhotoChecksum();
        vo.uid = uid;
        vo.originalAdler = originalAdler;
        vo.compressAdler = compressAdler;
        vo.isBackup = isBackup;
        vo.mark = mark;
        return vo;
    }
}
