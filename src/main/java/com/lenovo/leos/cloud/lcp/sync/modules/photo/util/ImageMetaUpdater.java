/*
 * Fills an image's originalAdler checksum, first from the ChecksumDao row keyed by
 * PhotoFileHelper.buildImageSizeKey and otherwise by checksumming the file at dataPath and saving
 * the result. fillMeta sets the order, and every step shares one static dao.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.entity.PhotoChecksum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query.ChecksumDao;
import com.lenovo.leos.cloud.lcp.util.Checksum;

/**
 * 图片meta信息更新器
 */
public final class ImageMetaUpdater {
	
	private static ChecksumDao dao = new ChecksumDao();
	
	public static void fillMeta(ImageInfo image ,boolean findDB) {
        if (image != null) {
            // A value that is already present is kept; with findDB false the lookup is skipped and
            // a missing value is computed.
            if(TextUtils.isEmpty(image.originalAdler) && findDB){
                loadMeta(image);
            }
            if (TextUtils.isEmpty(image.originalAdler)) {
                computeMeta(image);
            }
        }
	}

	public static void loadMeta(ImageInfo imageInfo) {
		String uid = PhotoFileHelper.buildImageSizeKey(imageInfo);
		PhotoChecksum vo = dao.findByUid(uid);
		// Without a matching row the field stays empty, so fillMeta computes it.
		if (vo != null) {
			imageInfo.originalAdler = vo.originalAdler;
		}
	}

	private static void computeMeta(ImageInfo imageInfo) {
		// 根据文件内容计算校验值并保存
		imageInfo.originalAdler = Checksum.fileChecksum(imageInfo.dataPath);
		saveMeta(imageInfo);
	}

	private static void saveMeta(ImageInfo imageInfo) {
		PhotoChecksum vo = new PhotoChecksum();
		vo.uid = PhotoFileHelper.buildImageSizeKey(imageInfo);
		vo.originalAdler = imageInfo.originalAdler;
		vo.compressAdler = imageInfo.realAdler;
		dao.saveChecksum(vo);
	}
}
