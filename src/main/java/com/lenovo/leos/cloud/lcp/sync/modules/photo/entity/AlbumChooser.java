package com.lenovo.leos.cloud.lcp.sync.modules.photo.entity;

import com.activeandroid.a.a_2;
import com.activeandroid.a.b_2;
import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ActiveModel;

/**
 * One chooser row per album; ChoiceItem rows point back to it.
 */
@b_2(a = "image_chooser")
public class AlbumChooser extends ActiveModel {

    @a_2(a = "album_id")
    public String albumId;

    @a_2(a = "album_name")
    public String albumName;

    @a_2(a = "album_type")
    public int albumType;

    @a_2(a = "choice_mode")
    public int choiceMode;

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Builds a new object holding the four mapped fields. clone delegates here rather than to
     * Object.clone.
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
