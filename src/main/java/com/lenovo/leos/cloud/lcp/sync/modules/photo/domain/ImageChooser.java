/*
 * Tracks which images of one album are picked, in a mode that sets how checkedIds is read. In mode
 * 0 checkedIds lists the images taken. In mode 1 and the higher modes it lists images left out,
 * and ignoredIds or the album's excluded count is also subtracted from the total. updateSelection
 * writes these collections, isSelectable and getRemainingCount read them, and setMode resets the
 * mode-dependent lists. Only album, mode and checkedIds travel through the parcel.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageChooser
  implements Parcelable, Serializable
{
  private Album album = null;

  private int mode = 0;

  private List<Long> checkedIds = new ArrayList();
  private List<Integer> positions = new ArrayList();
  private Set<Long> ignoredIds = new HashSet();
  public static final Parcelable.Creator<ImageChooser> CREATOR = new Parcelable.Creator<ImageChooser>()
  {
    public ImageChooser createFromParcel(Parcel in)
    {
      // The class loader lets readParcelable rebuild the Album and readArrayList the boxed ids; a
      // null album here makes the constructor throw IllegalArgumentException.
      ClassLoader cl = ImageChooser.class.getClassLoader();
      ImageChooser imageChooser = new ImageChooser((Album) in.readParcelable(cl));
      imageChooser.mode = in.readInt();
      imageChooser.checkedIds = in.readArrayList(cl);
      return imageChooser;
    }

    public ImageChooser[] newArray(int size)
    {
      return new ImageChooser[size];
    }
  };

  public Object clone()
    throws CloneNotSupportedException
  {
    // Delegates to copy, so no CloneNotSupportedException is thrown from here.
    return copy();
  }

  public ImageChooser(Album album)
  {
    if (album == null) {
      throw new IllegalArgumentException("albumKey must not be null");
    }
    this.album = album;
  }

  public Album getAlbum() {
    return this.album;
  }

  public String getAlbumId() {
    return this.album.albumId;
  }

  public int getAlbumTotalCount() {
    return this.album.getTotalCount();
  }

  /**
   * Mode 0 is true only for ids already in checkedIds; mode 1 is true unless the id is checked or
   * ignored; any other mode is true unless the id is checked or the image is backed up.
   */
  public boolean isSelectable(ImageInfo listItem) {
    boolean result = false;
    switch (this.mode) {
    case 0:
      result = this.checkedIds.contains(listItem.mediaId);
      break;
    case 1:
      result = this.checkedIds.contains(listItem.mediaId) || this.ignoredIds.contains(listItem.mediaId) ? false : true;
      break;
    default:
      result = this.checkedIds.contains(listItem.mediaId) || listItem.isBackedUp() ? false : true;
    }

    return result;
  }

  public void setMode(int mode) {
    this.mode = mode;
    // Clears checkedIds and positions because their meaning changes with the mode; ignoredIds is
    // kept.
    this.checkedIds.clear();
    this.positions.clear();
  }

  public int getMode() {
    return this.mode;
  }

  public int getRemainingCount() {
    // Example: mode 1 with total 10, 2 checked and 1 ignored gives 10 - 2 - 1 = 7; in mode 0 the
    // result is just the checked count.
    return this.mode == 0 ? 
        this.checkedIds.size() : 
        this.mode == 1 ? 
            this.album.getTotalCount() - this.checkedIds.size() - this.ignoredIds.size() : 
            this.album.getTotalCount() - this.checkedIds.size() - this.album.getExcludedCount();
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(this.album, flags);
    dest.writeInt(this.mode);
    dest.writeList(this.checkedIds);
  }

  /**
   * Mode 0 drops the id and mode 1 adds it. Mode 2 with isBackup set adds backed-up items to
   * ignoredIds and skips the rest; with isBackup clear it adds the id to checkedIds. Any other
   * mode changes nothing. Boxing makes remove take the Long overload, so an id is removed, not an
   * index.
   */
  public synchronized void updateSelection(ImageInfo listItem, boolean isBackup) {
    switch (this.mode) {
    case 0:
      this.checkedIds.remove(listItem.mediaId);
      break;
    case 1:
      this.checkedIds.add(Long.valueOf(listItem.mediaId));
      break;
    case 2:
      if (isBackup)
      {
        if (listItem.isBackedUp()) {
          this.ignoredIds.add(Long.valueOf(listItem.mediaId));
        }
        break;
      }

      this.checkedIds.add(Long.valueOf(listItem.mediaId));
      break;
    }
  }

  public List<Long> getCheckedIds()
  {
    // Returns the live list, so changes made by callers alter this chooser's selection.
    return this.checkedIds;
  }

  public void setCheckedIds(List<Long> list)
  {
    this.checkedIds = list;
  }

  public List<Long> getIgnoredIds() {
    // Builds a new list on each call; edits to it do not reach the set.
    ArrayList list = new ArrayList(this.ignoredIds);

    return list;
  }

  public void setIgnoredIds(List<Long> list)
  {
    // Copies into a set, which drops duplicate ids.
    this.ignoredIds = new HashSet(list);
  }

  public void setPositions(List<Integer> positions) {
    this.positions = positions;
  }

  public ImageChooser copy() {
    ImageChooser key = new ImageChooser(this.album);
    // setMode must run before setCheckedIds because it clears the list; in the other order the
    // copied ids would be wiped.
    key.setMode(getMode());
    key.setCheckedIds(new ArrayList(getCheckedIds()));
    key.setIgnoredIds(new ArrayList(getIgnoredIds()));
    key.setPositions(new ArrayList(this.positions));
    return key;
  }
}
