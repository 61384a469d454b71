package com.lenovo.component.slidemenu;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Data of the drawer's login section (LeMenuLayout.setLoginData): the title section's data, with
 * the account as its text, plus an avatar and the account text's click listener.
 */
public class LeLoginMenu extends LeTitleMenu {
    private final Drawable mAvatarIcon;
    private final View.OnClickListener mAccountClickListener;

    public LeLoginMenu(Drawable background, Drawable avatarIcon, String account,
            View.OnClickListener accountClickListener, boolean useSettingButton,
            View.OnClickListener settingClickListener, String[] popupMenuData,
            PopupMenu.OnMenuItemClickListener itemClickListener) {
        super(account, background, true, useSettingButton, settingClickListener, popupMenuData,
                itemClickListener);
        mAvatarIcon = avatarIcon;
        mAccountClickListener = accountClickListener;
    }

    public Drawable getAvatarIcon() {
        return mAvatarIcon;
    }

    public String getAccount() {
        return getTitle();
    }

    public View.OnClickListener getAccountClickListener() {
        return mAccountClickListener;
    }
}
