/*
 * Static helpers for photo sync. They clean file names, derive cache keys and checksum strings
 * from image fields, sniff an image's format from its first bytes, spot out-of-space errors by
 * message text, and build HTTP requests for the photo servers. detectImageFormat passes its header
 * to detectFormatFromHeader, hashStringKey relies on toUtf8Bytes, and buildImageSizeKey delegates
 * to buildSizedCacheKey.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.Checksum;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class PhotoFileHelper{
  private static int retryLimit = 4;

  public static String sanitizeFileName(String filename)
  {
    // Replaces backslash, slash, colon, question mark, star, angle brackets, both quote kinds,
    // pipe, ampersand and equals with underscores; null is returned as is.
    return filename != null ? filename.replaceAll("[\\\\/:\\?\\*\\>\\<\"\\|'\\&=]", "_") : filename;
  }

  public static String imageCacheKey(ImageInfo img) {
    // Joins mediaId and size with a dollar sign, e.g. id 42 and size 1024 give 42$1024.
    return new StringBuilder().append(img.mediaId).append("$").append(img.size).toString();
  }

  public static String computeKeyHash(String key) {
    byte[] bb;
    try {
      bb = key.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException(e);
    }
    return ChecksumUtils.adler32(bb) + "_" + ChecksumUtils.crc32(bb);
  }

  public static String detectImageFormat(File imgFile) {
    String strFileExtendName = "NONE";
    FileInputStream is = null;
    try {
      // A file shorter than ten bytes leaves the rest of the buffer zero, so the header check
      // still gets a full array; any I/O error leaves the result NONE.
      byte[] b = new byte[10];
      is = new FileInputStream(imgFile);
      is.read(b);
      strFileExtendName = detectFormatFromHeader(b);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      IoUtil.closeQuietly(new Closeable[]{is});
    }
    return strFileExtendName;
  }

  // Recognizes the image type from the magic bytes at the start of the file
  public static String detectFormatFromHeader(byte[] b) {
    String strFileExtendName = "NONE";
    if (b == null || b.length < 10) {
      return strFileExtendName;
    }

    // GIF is tested first on the leading six bytes, then two JPG signatures at offsets 6 to 9,
    // then BMP on the first two bytes and PNG on bytes 1 to 3; the first match wins.
    if ((b[0] == 71) && (b[1] == 73) && (b[2] == 70) && (b[3] == 56) && ((b[4] == 55) || (b[4] == 57)) && (b[5] == 97))
    {
      strFileExtendName = "GIF";
    }
    else if ((b[6] == 74) && (b[7] == 70) && (b[8] == 73) && (b[9] == 70))
    {
      strFileExtendName = "JPG";
    }
    else if ((b[6] == 69) && (b[7] == 120) && (b[8] == 105) && (b[9] == 102))
    {
      strFileExtendName = "JPG";
    }
    else if ((b[0] == 66) && (b[1] == 77))
    {
      strFileExtendName = "BMP";
    }
    else if ((b[1] == 80) && (b[2] == 78) && (b[3] == 71))
    {
      strFileExtendName = "PNG";
    }
    return strFileExtendName;
  }

  public static String hashStringKey(String key) {
    if (!TextUtils.isEmpty(key)) {
      byte[] data = toUtf8Bytes(key);
      // Concatenates the adler32 and crc32 hex strings with no separator, unlike computeKeyHash; a
      // null or empty key comes back unchanged.
      key = Checksum.adler32Hex(data) + Checksum.crc32Hex(data);
    }
    return key;
  }

  public static byte[] toUtf8Bytes(Object key) {
    byte[] data = null;
    if (key != null) {
      // Accepts any object through toString; a null key yields null, not an empty array.
      String text = key.toString();
      try {
        data = text.getBytes("UTF-8");
      } catch (UnsupportedEncodingException ex) {
        LogUtil2.logError(ex);
        throw new IllegalArgumentException(ex);
      }
    }
    return data;
  }

  public static String buildImageFileName(ImageInfo imageInfo) {
    if (imageInfo == null) {
      return "";
    }
    
    File file = new File(imageInfo.dataPath);
    String dataID;
    // Uses the on-disk file name when the file exists, otherwise originalName, then appends size,
    // e.g. photo.jpg and 2048 give photo.jpg2048.
    if (file.exists()) {
      dataID = file.getName();
    }else {
      dataID = imageInfo.originalName;
    }

    dataID += imageInfo.size;
    return dataID;
  }
  
  public static String buildImageSizeKey(ImageInfo imageInfo) {
    return buildSizedCacheKey(imageInfo.dataPath, String.valueOf(imageInfo.size));
  }
  
  public static String buildSizedCacheKey(String origKey, String size) {
    // Keeps the path from the /LesyncDownload/ marker on, so one file under different roots hashes
    // alike. E.g. /sdcard/x/LesyncDownload/a.jpg with size 500 hashes /LesyncDownload/a.jpg500 and
    // returns that checksum followed by 500.
    int idx = origKey.indexOf("/LesyncDownload/");
    String url = origKey;
    if (idx != -1) {
      url = origKey.substring(idx);
    }
    url += size;
    byte[] data = url.getBytes();
    return String.valueOf(Checksum.bytesAdler32(data)) + size;
  }
  
  public static boolean isOutOfSpaceError(Context context, Exception e) {
    String error = e.toString();
    // Matches on the exception's string form, so only messages containing these phrases count.
    return (error.contains("enough space")) || (error.contains("No space left on device"));
  }
  
  public static synchronized HttpRequest2 createBuzzRoller(String url) {
    // Reads the current account id from the LcpCore instance on each call, so each request carries
    // the id current when it was built.
    LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
    HttpRequest2 roller = new HttpRequest2(ServerAddresses.getPhotoAddresses(),
        url,
        lenovoId, "photo.cloud.sync.example");
    return roller;
  }
  
}
