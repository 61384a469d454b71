/*
 * Stores per-album image choosers and their chosen or ignored image ids in two tables, and later
 * adjusts single image choices. saveChoosers wipes both tables through clearChoosers. It then
 * writes one AlbumChooser row for each chooser that still has images left, followed by that
 * chooser's ChoiceItem rows. updateImageChoice reads the saved chooser back by album id, so it
 * only takes effect after a save. All public methods share the instance lock.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.query;

import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ModelDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimelineAlbum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.entity.AlbumChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.entity.ChoiceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存相册选择器及其选择项
 */
public class ChooserSyncer {

    private ModelDao<AlbumChooser> chooserTable = new ModelDao<AlbumChooser>(AlbumChooser.class);
    private ModelDao<ChoiceItem> itemTable = new ModelDao<ChoiceItem>(ChoiceItem.class);

    public synchronized void saveChoosers(List<ImageChooser> choosers) {
        // A null list keeps the stored choosers, but an empty list still clears them.
        if (choosers != null) {
            clearChoosers();
            for (ImageChooser chooser : choosers) {
                // 没有剩余图片的不存储
                if (chooser.getRemainingCount() == 0) {
                    continue;
                } 
                
                List<ChoiceItem> items = new ArrayList<ChoiceItem>();
                // 相册选择器
                AlbumChooser dbChooser = new AlbumChooser();
                dbChooser.albumId = chooser.getAlbumId();
                dbChooser.albumName = chooser.getAlbum().albumName;
                if (chooser.getAlbum() instanceof TimelineAlbum) {
                    // Timeline albums are stored as type 1 and every other album as type 0.
                    dbChooser.albumType = 1;
                } else {
                    dbChooser.albumType = 0;
                }
                dbChooser.choiceMode = chooser.getMode();
                dbChooser.save();

                // 选中ID
                String checkedType = "checked";
                // In mode 2 the checked ids are stored under the type "unchecked"; ignored ids are
                // always stored as "ignore".
                if (dbChooser.choiceMode == 2) {
                    checkedType = "unchecked";
                }
                items.addAll(ChoiceItem.buildItems(dbChooser, chooser.getCheckedIds(), checkedType));
                // 忽略ID
                items.addAll(ChoiceItem.buildItems(dbChooser, chooser.getIgnoredIds(), "ignore"));

                itemTable.saveAll(items);
            }
        }
    }

    public synchronized void clearChoosers() {
        itemTable.deleteAll();
        chooserTable.deleteAll();
    }

    public synchronized void updateImageChoice(String albumId, ImageInfo image, boolean isSelected) {
        AlbumChooser chooser = chooserTable.findFirst("album_id = ?", new Object[] { albumId },true);
        if (chooser != null) {
            // Mode 0 removes every item row for this image, whatever its album; modes 1 and 2 add
            // a "checked" row. Other modes, and albums with no saved chooser, change nothing.
            switch (chooser.choiceMode) {
            case 0: // 直接忽略该选项
                itemTable.delete("image_id = ?", new Object[] { image.mediaId });
                break;
            case 1:
            case 2:
                ChoiceItem dbItem = new ChoiceItem(chooser,image.mediaId, "checked");
                dbItem.save();
                break;
            }
        }
    }

}
