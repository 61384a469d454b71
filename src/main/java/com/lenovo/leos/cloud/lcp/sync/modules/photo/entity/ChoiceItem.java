/*
 * Row of image_chooser_item that links one image id to its AlbumChooser and a choice type.
 * buildItems turns a list of ids into new items that all share the same chooser and type.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ActiveModel;

import java.util.ArrayList;
import java.util.List;

@Table(name = "image_chooser_item")
public class ChoiceItem extends ActiveModel<ChoiceItem> {

    @Column(name = "imageChooser")
    public AlbumChooser chooser;

    /**
     * Unique, so each image id can appear in at most one row of the table.
     */
    @Column(name = "image_id", unique = true)
    public long imageId;

    @Column(name = "choice_type")
    public String choiceType;

    @Override
    public ChoiceItem clone() {
        return copy();
    }

    public ChoiceItem() {

    }

    public ChoiceItem(AlbumChooser imageChooser, long imageId, String choiceType) {
        this.chooser = imageChooser;
        this.imageId = imageId;
        this.choiceType = choiceType;
    }

    /**
     * A null list gives an empty list. Each id becomes one item, and a null element would fail
     * when it is unboxed into the long field.
     */
    public static List<ChoiceItem> buildItems(AlbumChooser dbChooser,
                                              List<Long> ids, String choiceType) {
        List<ChoiceItem> items = new ArrayList<ChoiceItem>();
        if (ids != null) {
            for (Long id : ids) {
                items.add(new ChoiceItem(dbChooser, id, choiceType));
            }
        }
        return items;
    }

    /**
     * The copy shares the same AlbumChooser object; it does not copy the chooser.
     */
    public ChoiceItem copy() {
        return new ChoiceItem(chooser, imageId, choiceType);
    }
}
