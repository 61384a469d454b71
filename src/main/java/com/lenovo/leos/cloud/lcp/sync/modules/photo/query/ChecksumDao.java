/*
 * Wraps a ModelDao for PhotoChecksum rows, and every public method locks on the DAO instance.
 * saveChecksum skips null input and uids that already have a complete row. An existing incomplete
 * row is deleted first, so the save writes a fresh row in its place.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.query;

import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ModelDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.entity.PhotoChecksum;

import java.util.List;

public class ChecksumDao {

    private ModelDao<PhotoChecksum> dao = new ModelDao<PhotoChecksum>(
            PhotoChecksum.class);

    public synchronized void saveChecksum(PhotoChecksum imageVO) {
        if (null == imageVO || isComplete(imageVO)) {
            return;
        }
        dao.save(imageVO);
    }

    /**
     * Has a side effect as well as a result: an incomplete row it finds is deleted. It runs under
     * saveChecksum's lock, and the synchronized calls it makes re-enter that same lock.
     */
    private boolean isComplete(PhotoChecksum imageVO) {
        boolean result = false;
        PhotoChecksum vo = findByUid(imageVO.uid);
        if(null != vo){
            if (vo.originalAdler != null && vo.compressAdler != null){
                result = true;
            } else {
                // an incomplete record is dropped so that it can be saved again
                deleteByUid(vo.uid);
            }
        }
        return result;
    }

    public synchronized PhotoChecksum findByUid(String uid) {
        return dao.findFirst("uid = ?", new Object[] { uid }, false);
    }

    public synchronized PhotoChecksum findOneByUid(String uid) {
        return dao.findFirst("uid = ?", new Object[] { uid }, true);
    }

    public synchronized List<PhotoChecksum> findByAdler(String adler) {
        // One adler value is matched against both columns, so the result can mix rows matched on
        // the original value with rows matched on the compressed value.
        return dao.query("original_adler = ? OR compress_adler = ?", new Object[] { adler,
                adler });
    }

    public synchronized void setBackup(String uid, boolean isBackuped) {
        // Stores true as 1 and false as 0 for every row with the given uid.
        dao.update("is_backup = ?", new Object[] { isBackuped ? 1 : 0 },
                "uid = ?", new Object[] { uid });
    }

    public synchronized void deleteByUid(String uid) {
        dao.delete("uid = ?", new Object[] { uid });
    }
}
