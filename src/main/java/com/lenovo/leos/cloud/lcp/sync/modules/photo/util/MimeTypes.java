/*
 * Builds a MIME string from the extension of an image's dataPath, with a video prefix for
 * TypedImageInfo and an image prefix otherwise, or returns null for a null image or an empty path.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TypedImageInfo;

/**
 * 获取图片媒体类型信息
 */
public class MimeTypes {

	public static String getMimeType(ImageInfo imageInfo) {
		String mime = null;
		if (imageInfo != null && !TextUtils.isEmpty(imageInfo.dataPath)) {
			StringBuilder sb = new StringBuilder();
			// Takes the text after the last dot, or the whole path when there is no dot. For
			// TypedImageInfo, clip.mp4 gives video/mpeg4 and clip.3gp gives video/3gpp.
			String extName = imageInfo.dataPath.substring(imageInfo.dataPath
					.lastIndexOf(".") + 1);
			if (imageInfo instanceof TypedImageInfo) {
				sb.append("video/");
				sb.append(mapSuffix(extName));
			} else {
				sb.append("image/");
				sb.append(extName);
			}
			mime = sb.toString();
		}

		return mime;
	}

	private static String mapSuffix(String extName) {
		if ("mp4".equals(extName)) {
			extName = "mpeg4";
		} else if ("3gp".equals(extName)) {
			extName = "3gpp";
		}
		return extName;
	}
}
