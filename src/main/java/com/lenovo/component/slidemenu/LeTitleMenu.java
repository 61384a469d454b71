package com.lenovo.component.slidemenu;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Data of the drawer's title section (LeMenuLayout.setTitleMenuData): its text and background, and
 * whether its button shows, as a setting button or as a popup menu of the given entries.
 */
public class LeTitleMenu {
    private final String mTitle;
    private final Drawable mBackground;
    private final boolean mUseButton;
    private final boolean mUseSettingButton;
    private final View.OnClickListener mSettingClickListener;
    private final String[] mPopupMenuData;
    private final PopupMenu.OnMenuItemClickListener mItemClickListener;

    public LeTitleMenu(String title, Drawable background, boolean useButton, boolean useSettingButton,
            View.OnClickListener settingClickListener, String[] popupMenuData,
            PopupMenu.OnMenuItemClickListener itemClickListener) {
        mTitle = title;
        mBackground = background;
        mUseButton = useButton;
        mUseSettingButton = useSettingButton;
        mSettingClickListener = settingClickListener;
        mPopupMenuData = popupMenuData;
        mItemClickListener = itemClickListener;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getBackground() {
        return mBackground;
    }

    public boolean isUseButton() {
        return mUseButton;
    }

    public boolean isUseSettingButton() {
        return mUseSettingButton;
    }

    public View.OnClickListener getSettingClickListener() {
        return mSettingClickListener;
    }

    public String[] getPopupMenuData() {
        return mPopupMenuData;
    }

    public PopupMenu.OnMenuItemClickListener getmItemClickListener() {
        return mItemClickListener;
    }
}
