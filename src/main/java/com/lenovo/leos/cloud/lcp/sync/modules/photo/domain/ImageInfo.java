/*
 * Describes one media item, with its local and cloud paths, checksums, dates and backup state, and
 * orders items for display. The nested comparator puts non-null before null, not-backed-up before
 * backed-up, then newer dateTaken first.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Comparator;

public class ImageInfo implements Serializable {
  public String description;
  public String bucketName;
  public String location;
  public String originalName;
  public String mediaUrl;
  public String thumbPath;
  public String dataPath;
  public String remotePath;
  public String cloudPath;
  public String cloudUrl;
  public String remoteId;
  public String originalAdler;
  public String realAdler;
  public long mediaId;
  public long dateTaken;
  public long dateAdded;
  public long lastModified;
  public long size;
  public long fileLength;
  public int backupState;

  public boolean isBackedUp()
  {
    return this.backupState == 1;
  }

  /**
   * Returns 0 here; TypedImageInfo overrides it with 1.
   */
  public int getKind()
  {
    return 0;
  }

  public String toString() {
    StringBuilder info = new StringBuilder();
    info.append("_id").append(':');
    info.append(this.mediaId).append(';');

    info.append("datapath").append(':');
    info.append(this.dataPath).append(';');

    // Checksums are appended only when non-empty, so an item without them prints just its id and
    // path.
    if (!TextUtils.isEmpty(this.originalAdler)) {
      info.append("originalAdler").append(':');
      info.append(this.originalAdler).append(';');
    }

    if (!TextUtils.isEmpty(this.realAdler)) {
      info.append("realAdler").append(':');
      info.append(this.realAdler).append(';');
    }

    return info.toString();
  }

  public static class ImageInfoComparator implements Serializable, Comparator {
    public int compare(Object lhs, Object rhs) {
      return compareImages((ImageInfo)lhs, (ImageInfo)rhs);
    }

    public int compareImages(ImageInfo lhs, ImageInfo rhs) {
      int result = 0;
      // Two nulls give 0; equals is not overridden, so only the same instance gives 0 here, and
      // distinct items go on to the field checks.
      if ((rhs != null) || (lhs != null)) {
        if (rhs == null)
          result = -1;
        else if (lhs == null)
          result = 1;
        else if (!lhs.equals(rhs)) {
          if (lhs.isBackedUp() != rhs.isBackedUp()) {
            result = lhs.backupState == 1 ? 1 : -1;
          }
          else {
            // The sign is taken from the long difference with no int cast; e.g. lhs 200 and rhs
            // 100 gives -1, putting the newer lhs first.
            long diff = lhs.dateTaken - rhs.dateTaken;
            result = diff > 0L ? -1 : diff < 0L ? 1 : 0;
          }
        }
      }
      return result;
    }
  }
}
