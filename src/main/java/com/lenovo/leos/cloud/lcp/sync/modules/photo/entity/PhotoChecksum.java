/*
 * Active-record row for photo_checksum, keyed by a unique uid, holding the original and compressed
 * adler strings, a backup flag and a mark. ChecksumDao treats a row as complete only when both
 * adler values are non-null.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ActiveModel;

@Table(name = "photo_checksum")
public class PhotoChecksum extends ActiveModel<PhotoChecksum> {

    @Column(name = "uid", unique = true)
    public String uid;

    @Column(name = "original_adler")
    public String originalAdler;

    @Column(name = "compress_adler")
    public String compressAdler;

    @Column(name = "is_backup")
    public int isBackup;

    @Column(name = "mark")
    public long mark;

    @Override
    public PhotoChecksum clone() {
        return copy();
    }

    /**
     * Copies all five column fields.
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
