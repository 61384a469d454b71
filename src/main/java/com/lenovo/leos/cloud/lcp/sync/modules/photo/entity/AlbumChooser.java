/*
 * Active-record row for the image_chooser table that holds an album's id, name, type and choice
 * mode.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ActiveModel;

@Table(name = "image_chooser")
public class AlbumChooser extends ActiveModel<AlbumChooser> {

    @Column(name = "album_id")
    public String albumId;

    @Column(name = "album_name")
    public String albumName;

    @Column(name = "album_type")
    public int albumType;

    @Column(name = "choice_mode")
    public int choiceMode;

    @Override
    public AlbumChooser clone() {
        return copy();
    }

    /**
     * Only the four column fields are set on the new object, and clone returns this same kind of
     * copy.
     */
    public AlbumChooser copy() {
        AlbumChooser chooser = new AlbumChooser();
        chooser.albumId = albumId;
        chooser.albumName = albumName;
        chooser.albumType = albumType;
        chooser.choiceMode = choiceMode;
        return chooser;
    }
}
