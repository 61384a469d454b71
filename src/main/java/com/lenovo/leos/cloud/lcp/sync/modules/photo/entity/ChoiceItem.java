package com.lenovo.leos.cloud.lcp.sync.modules.photo.entity;

import com.activeandroid.a.a_2;
import com.activeandroid.a.b_2;
import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ActiveModel;

import java.util.ArrayList;
import java.util.List;

@b_2(a = "image_chooser_item")
public class ChoiceItem extends ActiveModel {

    @a_2(a = "imageChooser")
    public AlbumChooser chooser;

    @a_2(a = "image_id", g = true)
    public long imageId;

    @a_2(a = "choice_type")
    public String choiceType;

    @Override
    public Object clone() {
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
     * Never returns null: a null id list gives an empty list. Every item shares the same chooser
     * reference and choice type.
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
     * Shallow copy: the new item points to the same AlbumChooser object.
     */
    public ChoiceItem copy() {
        return new ChoiceItem(chooser, imageId, choiceType);
    }
}
