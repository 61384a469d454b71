/*
 * Holds one photo album's id, name, timestamps, counts, cover image and an in-memory image list,
 * and passes it between Android components as a Parcel or through Java serialization.
 * writeToParcel and CREATOR must stay in step, handling the same six fields in the same order.
 * Equality and hashing rest on albumId alone, so albums with the same id act as one key in hash
 * collections.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.LinkedList;

public class Album
  implements Parcelable, Serializable
{
  public String albumId;
  public String albumName;
  public String lastModifyTime;
  public String imageIndexPath;
  private int imagesCount;
  private int totalCount;
  private int excludedCount;
  public ImageInfo coverImage;
  public LinkedList<ImageInfo> images = new LinkedList();

  public int currentIndex = 0;

  public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>()
  {
    // Reads fields in exactly the order writeToParcel writes them; any mismatch would shift every
    // later value.
    public Album createFromParcel(Parcel source) {
      Album key = new Album();
      key.albumId = source.readString();
      key.albumName = source.readString();
      key.lastModifyTime = source.readString();
      key.imageIndexPath = source.readString();
      key.imagesCount = source.readInt();
      key.coverImage = ((ImageInfo)source.readSerializable());
      return key;
    }

    public Album[] newArray(int size) {
      return new Album[size];
    }
  };

  public int getImagesCount() {
    return this.imagesCount;
  }

  public int getTotalCount() {
    return this.totalCount;
  }

  public int getExcludedCount() {
    return this.excludedCount;
  }

  /**
   * ImageChooser subtracts this count from the total in its default mode.
   */
  public void incrementExcludedCount()
  {
    this.excludedCount += 1;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    sb.append("albumId:").append(this.albumId);
    sb.append(",");
    sb.append("albumName:").append(this.albumName);
    sb.append(",");
    sb.append("lastModifyTime:").append(this.lastModifyTime);
    sb.append(",");
    sb.append("imageIndexPath:").append(this.imageIndexPath);
    sb.append(",");
    sb.append("imagesCount:").append(getImagesCount());
    sb.append("]");
    return sb.toString();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.albumId);
    dest.writeString(this.albumName);
    dest.writeString(this.lastModifyTime);
    dest.writeString(this.imageIndexPath);
    dest.writeInt(this.imagesCount);
    dest.writeSerializable(this.coverImage);
  }

  public boolean equals(Object o)
  {
    // True only when the other object is an Album with a non-null albumId equal to this one, so
    // albums with null ids never compare equal, not even to themselves.
    boolean result = false;
    if (o instanceof Album) {
      Album as = (Album)o;
      if (as.albumId != null)
      {
        result = as.albumId.equals(this.albumId);
      }
    }
    return result;
  }

  public int hashCode() {
    // Falls back to identity hashing for a null id, which fits equals never matching null-id
    // albums.
    if (this.albumId == null) {
      return super.hashCode();
    }
    return 9080 + this.albumId.hashCode();
  }
}
