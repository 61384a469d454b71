/*
 * Builds a slide-out side menu on a DrawerLayout from bit flags that callers queue with
 * addMenuFlag and then apply with commitMenuFlag. Committing ORs the flags into mMenuFlag and
 * creates the views each flag asks for: a login header, a list, two grids, a title bar and a
 * status-bar strip. With more than one flag these views are stacked inside a vertical
 * LinearLayout; with a single list or grid flag that view becomes the drawer itself. A custom flag
 * discards every other flag, and the caller then supplies its own view through setCustomMenu. The
 * public setters, click-listener setters and update methods check mMenuFlag and silently do
 * nothing for sections that were never committed, so they only take effect after commitMenuFlag.
 */
package com.lenovo.component.slidemenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.ex.chips.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Drawer layout whose start-edge drawer is the menu built here; mMenuView is the drawer child, and
 * the open, close and query methods act on it.
 */
public class LeMenuLayout extends DrawerLayout {
    /**
     * Each flag is a distinct bit, so several can be ORed into mMenuFlag and tested independently,
     * but addMenuFlag expects one flag per call.
     */
    public static final int            FLAG_MENU_LOGIN              = 0x01;
    public static final int            FLAG_MENU_SIMPLE_LOGIN       = 0x02;
    public static final int            FLAG_MENU_LIST               = 0x04;
    public static final int            FLAG_MENU_GRID_0             = 0x08;
    public static final int            FLAG_MENU_GRID_1             = 0x10;
    public static final int            FLAG_MENU_TITLE              = 0x20;
    public static final int            FLAG_MENU_CUSTOM             = 0x40;
    public static final int            FLAG_MENU_STATUS_BAR_UNITY   = 0x80;
    
    private static final int           FLAG_NO_MENU                 = 0x000;

    /**
     * The content view is inserted at child index 0, so the menu view added later is drawn above
     * it.
     */
    private static final int           INDEX_CONTENT_VIEW           = 0;
    private static final int           INDEX_MENU_VIEW              = 1;

    /**
     * Accumulated OR of every committed flag. All isUse* checks read it, and it is never cleared,
     * so a second commit only adds bits.
     */
    private int                        mMenuFlag                    = FLAG_NO_MENU;

    /**
     * Flags queued by addMenuFlag and read by commitMenuFlag. It is created on the first
     * addMenuFlag call, so commitMenuFlag needs at least one addMenuFlag call before it.
     */
    private ArrayList<Integer>         mFlagBuffer;

    private Context                    mContext;
    private View                       mContentView;
    /**
     * The drawer child. It is the LinearLayout container when several flags were committed, the
     * single list or grid view when only one was, or the view given to setCustomMenu.
     */
    private View                       mMenuView;
    private ListView                   mListView;
    private GridView                   mGridViewAbove;
    private GridView                   mGridViewBelow;
    private RelativeLayout             mLoginView;
    private PopupMenu                  mLoginPopupMenu;
    private PopupMenu                  mTitlePopupMenu;
    private RelativeLayout             mTitleView;
    /**
     * Strip the height of the system status bar, placed at the very top of the linear menu so the
     * menu can show a colour behind the status bar.
     */
    private View                       mStatusBarUnityView;

    /**
     * Kept in fields because the adapter-view wrappers read them at click time. Setting one of the
     * two list listeners clears the other.
     */
    private OnItemClickListener        mListItemClickListener;
    private OnItemClickListener        mGrid0ItemClickListener;
    private OnItemClickListener        mGrid1ItemClickListener;
    private OnItemWithIdClickListener  mListItemWithIdClickListener;

    public LeMenuLayout(Context context) {
        super(context);

        // The drawer shadow is drawn along the start edge, matching the START gravity given to
        // every menu view.
        setDrawerShadow(R.drawable.lemenu_drawer_shadow, Gravity.START);

        mContext = context;
    }

    public LeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDrawerShadow(R.drawable.lemenu_drawer_shadow, Gravity.START);

        mContext = context;
    }

    public LeMenuLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setDrawerShadow(R.drawable.lemenu_drawer_shadow, Gravity.START);

        mContext = context;
    }

    /*
     * The menu flags (both system and custom) which use to indicate the menu
     * view style must be added before commitMenuFlag() called.
     * The custom menu flag, FLAG_MENU_CUSTOM, is reserved to add a new custom
     * menu view.
     * The flags more than two(included) will be arranged Linearly.
     */
    public LeMenuLayout addMenuFlag(int flag) {
        // The buffer is created lazily so that calls can be chained, e.g.
        // addMenuFlag(A).addMenuFlag(B).commitMenuFlag().
        if (mFlagBuffer == null) {
            mFlagBuffer = new ArrayList<Integer>();
        }

        // A custom flag drops the list bit, e.g. 0x44 becomes 0x40. commitMenuFlag later replaces
        // any buffer that holds a custom bit anyway.
        if ((flag & FLAG_MENU_CUSTOM) > 0) {
            flag = flag & (~FLAG_MENU_LIST);
        }

        mFlagBuffer.add(flag);
        return this;
    }

    /**
     * Turns the queued flags into views in buffer order. Each view is created only once because
     * its field is null-checked, but it is made visible again on every commit.
     */
    public void commitMenuFlag() {
        // A custom menu excludes every built-in section, so the buffer is cut down to the single
        // custom flag. It then falls through the switch, and only setCustomMenu adds a view for
        // it.
        if (isCustomMenuFlagInBuffer()) {
            mFlagBuffer.clear();
            mFlagBuffer.add(FLAG_MENU_CUSTOM);
        }

        int menuFlagBufferCount = mFlagBuffer.size();

        // The LinearLayout container must exist before the loop, because the login, title and
        // status-bar sections cast mMenuView to LinearLayout. Those sections therefore depend on
        // the buffer holding more than one flag.
        if (menuFlagBufferCount > 1) {
            initLinearMenu();
        }

        // Each buffered value is matched exactly by the switch. A value combining several bits is
        // still ORed into mMenuFlag but creates no view, which is why flags are added one at a
        // time.
        for (int i = 0; i < menuFlagBufferCount; i++) {
            mMenuFlag |= mFlagBuffer.get(i);
            switch (mFlagBuffer.get(i)) {
                case FLAG_MENU_LOGIN:
                    initLoginMenu();
                    break;

                case FLAG_MENU_SIMPLE_LOGIN:
                    initSimpleLoginMenu();
                    break;

                case FLAG_MENU_LIST:
                    initListMenu(menuFlagBufferCount);
                    break;

                case FLAG_MENU_GRID_0:
                    initGridMenuAbove(menuFlagBufferCount);
                    break;

                case FLAG_MENU_GRID_1:
                    initGridMenuBelow(menuFlagBufferCount);
                    break;

                case FLAG_MENU_TITLE:
                    initTitleMenu();
                    break;

                case FLAG_MENU_STATUS_BAR_UNITY:
                    initStatusBarUnityMenu();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns true as soon as any buffered value has the custom bit set, including values combined
     * with other bits.
     */
    private boolean isCustomMenuFlagInBuffer() {
        boolean isCustomMenuFlagInBuffer = false;
        int menuFlagBufferCount = mFlagBuffer.size();
        for (int i = 0; i < menuFlagBufferCount; i++) {
            if ((mFlagBuffer.get(i) & FLAG_MENU_CUSTOM) > 0) {
                isCustomMenuFlagInBuffer = true;
                break;
            }
        }
        return isCustomMenuFlagInBuffer;
    }

    private void initLinearMenu() {
        // The instanceof check makes a repeated commit reuse the existing container instead of
        // adding a second drawer child.
        if (!(mMenuView instanceof LinearLayout)) {
            int menuBackgroundColor = mContext.getResources().getColor(R.color.default_menu_bg_color);
            mMenuView = new LinearLayout(mContext);
            mMenuView.setBackgroundColor(menuBackgroundColor);
            // setOnClickListener marks a view clickable even when the listener is null, so taps on
            // empty parts of the menu are consumed there and do not reach the content underneath.
            mMenuView.setOnClickListener(null);
            ((LinearLayout) mMenuView).setOrientation(LinearLayout.VERTICAL);
            // The default params (menu_width wide, full height, START gravity) are what make this
            // container the drawer.
            addView(mMenuView, getDefaultMenuLayoutParams());
        }
    }

    /**
     * The normal and simple login sections share mLoginView. Whichever runs first inflates its own
     * layout, and the other then only makes that view visible.
     */
    private void initLoginMenu() {
        if (mLoginView == null) {
            mLoginView =
                    (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.lemenu_drawer_login_item, null);
            ((LinearLayout) mMenuView).setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout) mMenuView).addView(mLoginView, getLoginMenuLayoutParams());
        }
        mLoginView.setVisibility(View.VISIBLE);
    }

    private void initSimpleLoginMenu() {
        if (mLoginView == null) {
            mLoginView =
                    (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.lemenu_drawer_simple_login_item,
                            null);
            ((LinearLayout) mMenuView).setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout) mMenuView).addView(mLoginView, getSimpleLoginMenuLayoutParams());
        }
        mLoginView.setVisibility(View.VISIBLE);
    }

    /**
     * The list is added directly as the drawer when it is the only flag, or appended to the
     * container in buffer order otherwise.
     */
    private void initListMenu(int menuFlagBufferCount) {
        if (mListView == null) {
            int menuBackgroundColor = mContext.getResources().getColor(R.color.default_menu_bg_color);
            int menuListPaddingTop = mContext.getResources().getDimensionPixelSize(R.dimen.menu_list_padding_top);
            mListView = new ListView(mContext);
            mListView.setBackgroundColor(menuBackgroundColor);
            mListView.setPadding(0, menuListPaddingTop, 0, 0);
            mListView.setFooterDividersEnabled(false);
            mListView.setHeaderDividersEnabled(false);
            // Removing the divider, including header and footer dividers, leaves row spacing
            // entirely to the item layouts.
            mListView.setDivider(null);
            addViewToMenu(mListView, menuFlagBufferCount);
        }
        mListView.setVisibility(View.VISIBLE);
    }

    private void initGridMenuAbove(int menuFlagBufferCount) {
        if (mGridViewAbove == null) {
            // The view is inflated without a parent, so its layout params come from addViewToMenu,
            // not from the layout's root.
            mGridViewAbove = (GridView) LayoutInflater.from(mContext).inflate(R.layout.lemenu_drawer_grid_view, null);
            addViewToMenu(mGridViewAbove, menuFlagBufferCount);
        }
        mGridViewAbove.setVisibility(View.VISIBLE);
    }

    private void initGridMenuBelow(int menuFlagBufferCount) {
        if (mGridViewBelow == null) {
            // Both grids use the same layout. setGridMenu0Data and setGridMenu1Data tell them
            // apart only by field.
            mGridViewBelow = (GridView) LayoutInflater.from(mContext).inflate(R.layout.lemenu_drawer_grid_view, null);
            addViewToMenu(mGridViewBelow, menuFlagBufferCount);
        }
        mGridViewBelow.setVisibility(View.VISIBLE);
    }

    private void initTitleMenu() {
        if (mTitleView == null) {
            mTitleView =
                    (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.lemenu_drawer_title_view, null);
            ((LinearLayout) mMenuView).setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout) mMenuView).addView(mTitleView, getTitleMenuLayoutParams());
        }
        mTitleView.setVisibility(View.VISIBLE);
    }
    
    private void initStatusBarUnityMenu() {
        if (mStatusBarUnityView == null) {
            // The strip is as wide as the menu and as tall as the status bar, e.g. 0 px high if
            // the status-bar height lookup fails.
            ViewGroup.LayoutParams lp = new DrawerLayout.LayoutParams(getDrawerMenuWidth(), getStatusBarHeight());
            mStatusBarUnityView = new View(mContext);
            // The strip goes in at child index 0, so it sits at the top of the container wherever
            // the status-bar flag appeared in the buffer.
            mStatusBarUnityView.setLayoutParams(lp);
            ((LinearLayout) mMenuView).addView(mStatusBarUnityView, 0);
        }
        mStatusBarUnityView.setVisibility(View.VISIBLE);
    }

    private int getDrawerMenuWidth() {
        return mContext.getResources().getDimensionPixelSize(R.dimen.menu_width);
    }

    /**
     * Reads the framework's internal status_bar_height dimension through reflection and converts
     * that resource id to pixels. Any failure returns 0.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The static field holds a resource id; parsing its string form turns it back into the
            // int id used for the lookup.
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = mContext.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusBarHeight;
    }

    /*
     * If there is only one flag, the view will be added as the menu view
     * directly.
     * Otherwise, the view will be added into the LinearLayout
     * and the layout will be used as the menu view.
     */
    private void addViewToMenu(View view, int menuFlagBufferCount) {
        // With one committed flag the section view is the whole drawer and replaces mMenuView.
        // With more, it is stacked in the container at full width and its own content height.
        if (menuFlagBufferCount == 1) {
            addView(view, getDefaultMenuLayoutParams());
            mMenuView = view;
        } else {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ((LinearLayout) mMenuView).addView(view, lp);
        }
    }

    /**
     * The title, login and simple login sections get fixed heights from dimension resources, while
     * list and grid sections wrap their content.
     */
    private LinearLayout.LayoutParams getTitleMenuLayoutParams() {
        int titleMenuHeightInPixel = mContext.getResources().getDimensionPixelSize(R.dimen.title_view_height);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, titleMenuHeightInPixel);
        return lp;
    }

    private LinearLayout.LayoutParams getLoginMenuLayoutParams() {
        int loginMenuHeightInPixel = mContext.getResources().getDimensionPixelSize(R.dimen.login_menu_height);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, loginMenuHeightInPixel);
        return lp;
    }

    private LinearLayout.LayoutParams getSimpleLoginMenuLayoutParams() {
        int loginMenuHeightInPixel = mContext.getResources().getDimensionPixelSize(R.dimen.login_simple_menu_height);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, loginMenuHeightInPixel);
        return lp;
    }

    /**
     * Ignored unless the title flag was committed. It sets the text, the background and one
     * optional button that opens either a settings action or a popup menu.
     */
    public void setTitleMenuData(LeTitleMenu titleMenuData) {
        if (isUseTitleMenu()) {
            ((TextView) mTitleView.findViewById(R.id.title_text)).setText(titleMenuData.getTitle());

            // Without a supplied drawable the title uses the default title colour. With one, the
            // colour is first set to transparent and then replaced by the drawable.
            if (titleMenuData.getBackground() == null) {
                mTitleView.setBackground(null);
                mTitleView.setBackgroundColor(mContext.getResources().getColor(R.color.title_bg_default));
            } else {
                mTitleView.setBackgroundColor(Color.TRANSPARENT);
                mTitleView.setBackground(titleMenuData.getBackground());
            }

            // When no button is wanted, the button is GONE, so the title text can use its space.
            if (titleMenuData.isUseButton()) {
                ((ImageButton) mTitleView.findViewById(R.id.btn)).setVisibility(View.VISIBLE);

                if (titleMenuData.isUseSettingButton()) {
                    setupTitleSettingMenu(titleMenuData);
                } else {
                    setupTitlePopupMenu(titleMenuData);
                }
            } else {
                ((ImageButton) mTitleView.findViewById(R.id.btn)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The settings icon is set and the caller's listener is attached directly; a null listener
     * leaves the button with no action.
     */
    private void setupTitleSettingMenu(LeTitleMenu titleMenuData) {
        ImageButton imageButton = ((ImageButton) mTitleView.findViewById(R.id.btn));

        imageButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.lemenu_btn_setting));
        imageButton.setOnClickListener(titleMenuData.getSettingClickListener());
    }

    private void setupTitlePopupMenu(LeTitleMenu titleMenuData) {
        ((ImageButton) mTitleView.findViewById(R.id.btn)).setImageResource(R.drawable.lemenu_expander_open);

        // The popup is created once and anchored to the title button. Later calls refill it.
        if (mTitlePopupMenu == null) {
            mTitlePopupMenu = new PopupMenu(mContext, mTitleView.findViewById(R.id.btn), 1);
        }
        Menu popupMenu = mTitlePopupMenu.getMenu();
        // Clearing first means repeated calls replace the items instead of appending duplicates,
        // e.g. two calls with three entries still show three.
        popupMenu.clear();
        int len = titleMenuData.getPopupMenuData().length;
        for (int i = 0; i < len; i++)
            popupMenu.add(titleMenuData.getPopupMenuData()[i]);
        mTitlePopupMenu.setOnMenuItemClickListener(titleMenuData.getmItemClickListener());
        // The open and close expander icons track the popup state: close is shown while it is up,
        // open is restored on dismiss.
        mTitlePopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {

            @Override
            public void onDismiss(PopupMenu arg0) {
                ((ImageButton) mTitleView.findViewById(R.id.btn)).setImageResource(R.drawable.lemenu_expander_open);
            }

        });

        // This replaces any settings listener left on the button by an earlier
        // setupTitleSettingMenu call.
        mTitleView.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTitlePopupMenu.show();
                ((ImageButton) mTitleView.findViewById(R.id.btn)).setImageResource(R.drawable.lemenu_expander_close);
            }
        });
    }

    /**
     * Each call installs a fresh adapter, so focus or disabled state held by the previous adapter
     * does not carry over.
     */
    public void setListMenuData(LeMenuListAdapter.LeMenuItem[] dataset) {
        if (isUseListMenu()) {
            mListView.setAdapter(new LeMenuListAdapter(dataset));
        }
    }

    public void setGridMenu0Data(LeMenuGridAdapter.LeMenuItem[] dataset) {
        if (isUseGridMenuAbove()) {
            mGridViewAbove.setAdapter(new LeMenuGridAdapter(dataset));
        }
    }

    /**
     * isUseGridMenuBelow also requires the grid 0 flag, so grid 1 data is ignored when grid 0 was
     * not committed.
     */
    public void setGridMenu1Data(LeMenuGridAdapter.LeMenuItem[] dataset) {
        if (isUseGridMenuBelow()) {
            mGridViewBelow.setAdapter(new LeMenuGridAdapter(dataset));
        }
    }

    /**
     * Ignored unless either login flag was committed. It sets the background, avatar, account text
     * and the single action button.
     */
    public void setLoginData(LeLoginMenu loginMenuData) {
        if (isUseLoginMenu()) {
            Drawable bg = loginMenuData.getBackground();

            // With no background drawable the login view falls back to the default login colour.
            if (bg == null) {
                mLoginView.setBackgroundColor(mContext.getResources().getColor(R.color.login_bg_default));
            } else {
                mLoginView.setBackground(bg);
            }

            setupLoginAvatar(loginMenuData);
            setupLoginAccount(loginMenuData);
            setupLoginImageButton(loginMenuData);
        }
    }
    
    /**
     * Has effect only when the status-bar flag was committed; the colour fills the strip drawn
     * behind the status bar.
     */
    public void setStatusBarUnityMenuColor(int color) {
        if (isUseStatusBarUnityMenu()) {
            mStatusBarUnityView.setBackgroundColor(color);
        }
    }

    /**
     * A missing avatar hides the image entirely (GONE), letting the other login views take its
     * space.
     */
    private void setupLoginAvatar(LeLoginMenu loginMenuData) {
        ImageView avatarView = (ImageView) mLoginView.findViewById(R.id.login_avatar);
        Drawable avatarIcon = loginMenuData.getAvatarIcon();

        if (avatarIcon == null) {
            avatarView.setVisibility(View.GONE);
        } else {
            avatarView.setVisibility(View.VISIBLE);
            avatarView.setBackground(avatarIcon);
        }
    }

    private void setupLoginAccount(LeLoginMenu loginMenuData) {
        TextView accountVeiw = (TextView) mLoginView.findViewById(R.id.login_account);

        accountVeiw.setText(loginMenuData.getAccount());
        accountVeiw.setOnClickListener(loginMenuData.getAccountClickListener());

        // Clickability is set explicitly because setOnClickListener marks the text clickable even
        // for a null listener; without this, an account with no listener would still react to
        // touch.
        if (loginMenuData.getAccountClickListener() == null) {
            accountVeiw.setClickable(false);
        } else {
            accountVeiw.setClickable(true);
        }
    }

    /**
     * The login view has one button shared by two modes. Settings mode needs a settings listener
     * and popup mode needs popup data; without them the button is hidden.
     */
    private void setupLoginImageButton(LeLoginMenu loginMenuData) {
        if (loginMenuData.isUseSettingButton()) {
            setupLoginSettingButton(loginMenuData);
        } else {
            setupLoginPopupMenu(loginMenuData);
        }
    }

    private void setupLoginSettingButton(LeLoginMenu loginMenuData) {
        ImageButton imageButton = ((ImageButton) mLoginView.findViewById(R.id.btn_popup_menu));

        if (loginMenuData.getSettingClickListener() == null) {
            imageButton.setVisibility(View.GONE);
        } else {
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setImageResource(R.drawable.lemenu_btn_setting);
            imageButton.setOnClickListener(loginMenuData.getSettingClickListener());
        }
    }

    /**
     * imageButton is final so the dismiss and click callbacks below can capture it.
     */
    private void setupLoginPopupMenu(final LeLoginMenu loginMenuData) {
        final ImageButton imageButton = (ImageButton) mLoginView.findViewById(R.id.btn_popup_menu);

        if (loginMenuData.getPopupMenuData() == null) {
            imageButton.setVisibility(View.GONE);
        } else {
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setImageResource(R.drawable.lemenu_expander_open);

            // Created once, anchored to the login button, and refilled on every call. The item
            // click listener is replaced each time.
            if (mLoginPopupMenu == null) {
                mLoginPopupMenu =
                        new PopupMenu(mContext, mLoginView.findViewById(R.id.btn_popup_menu), 1);
            }
            Menu popupMenu = mLoginPopupMenu.getMenu();
            // Cleared before refilling, so repeated setLoginData calls do not pile up duplicate
            // entries.
            popupMenu.clear();
            int len = loginMenuData.getPopupMenuData().length;
            for (int i = 0; i < len; i++)
                popupMenu.add(loginMenuData.getPopupMenuData()[i]);
            mLoginPopupMenu.setOnMenuItemClickListener(loginMenuData.getmItemClickListener());
            mLoginPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {

                @Override
                public void onDismiss(PopupMenu arg0) {
                    imageButton.setImageResource(R.drawable.lemenu_expander_open);
                }

            });

            mLoginView.findViewById(R.id.btn_popup_menu).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mLoginPopupMenu.show();
                    imageButton.setImageResource(R.drawable.lemenu_expander_close);
                }
            });
        }
    }

    /**
     * Requires setListMenuData to have run first, since the existing adapter is cast and updated
     * in place rather than replaced.
     */
    public void updateMenuData(LeMenuListAdapter.LeMenuItem[] itemData) {
        if (isUseListMenu() && (mListView != null)) {
            LeMenuListAdapter adapter = (LeMenuListAdapter) mListView.getAdapter();
            adapter.updateDataset(itemData);
        }
    }

    /**
     * Replaces the single item at index in the current list adapter.
     */
    public void updateMenuData(LeMenuListAdapter.LeMenuItem itemData, int index) {
        if (isUseListMenu() && (mListView != null)) {
            LeMenuListAdapter adapter = (LeMenuListAdapter) mListView.getAdapter();
            adapter.updateDataset(itemData, index);
        }
    }

    /**
     * itemData and indices are passed together to the adapter, which pairs them up.
     */
    public void updateMenuData(LeMenuListAdapter.LeMenuItem[] itemData, int[] indices) {
        if (isUseListMenu() && (mListView != null)) {
            LeMenuListAdapter adapter = (LeMenuListAdapter) mListView.getAdapter();
            adapter.updateDataset(itemData, indices);
        }
    }
    
    /**
     * An optional replacement item is written first, so the item is disabled with its new content.
     * A null newItemData only changes the state.
     */
    public void disableListMenuItem(int index, LeMenuListAdapter.LeMenuItem newItemData) {
        if (isUseListMenu()) {
            if (newItemData != null) {
                updateMenuData(newItemData, index);
            }
            ((LeMenuListAdapter) mListView.getAdapter()).setListMenuItemDisabled(index);
        }
    }

    /**
     * Same as the single-index form, using the array update overload before disabling every listed
     * index.
     */
    public void disableListMenuItem(int[] indices, LeMenuListAdapter.LeMenuItem[] newItemData) {
        if (isUseListMenu()) {
            if (newItemData != null) {
                updateMenuData(newItemData, indices);
            }
            ((LeMenuListAdapter) mListView.getAdapter()).setListMenuItemDisabled(indices);
        }
    }

    /**
     * Optionally replaces the item, then re-enables it through the adapter.
     */
    public void enableListMenuItem(int index, LeMenuListAdapter.LeMenuItem newItemData) {
        if (isUseListMenu()) {
            if (newItemData != null) {
                updateMenuData(newItemData, index);
            }
            ((LeMenuListAdapter) mListView.getAdapter()).setListMenuItemEnabled(index);
        }
    }

    public void enableListMenuItem(int[] indices, LeMenuListAdapter.LeMenuItem[] newItemData) {
        if (isUseListMenu()) {
            if (newItemData != null) {
                updateMenuData(newItemData, indices);
            }
            ((LeMenuListAdapter) mListView.getAdapter()).setListMenuItemEnabled(indices);
        }
    }

    /**
     * Focus state lives in the list adapter, so calling setListMenuData again discards it.
     */
    public void setListMenuItemFocused(int index) {
        if (isUseListMenu()) {
            ((LeMenuListAdapter) mListView.getAdapter()).setListMenuItemFocused(index);
        }
    }

    /**
     * Clears the adapter's focus without needing the previously focused index.
     */
    public void setListMenuItemUnfocused() {
        if (isUseListMenu()) {
            ((LeMenuListAdapter) mListView.getAdapter()).setListMenuItemUnfocused();
        }
    }

    /**
     * Reduced click callback for list and grid items; it drops the row id that AdapterView
     * supplies.
     */
    public interface OnItemClickListener {
        public void onClick(AdapterView<?> parent, View v, int position);
    }

    /**
     * The position-based and id-based list listeners are exclusive. Setting this one clears the
     * id-based listener and replaces the list's item click handler.
     */
    public void setOnListItemClickListener(OnItemClickListener listener) {
        if (isUseListMenu()) {
            mListItemClickListener = listener;
            mListItemWithIdClickListener = null;

            if (mListView != null) {
                mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The field is read at click time, so the current listener is used without
                        // rewrapping.
                        mListItemClickListener.onClick(parent, view, position);
                    }

                });
            }
        }
    }

    /**
     * Click callback that receives the clicked row view's id rather than its position.
     */
    public interface OnItemWithIdClickListener {
        public void onClick(int itemId);
    }

    public void setOnListItemWithIdClickListener(OnItemWithIdClickListener listener) {
        if (isUseListMenu()) {
            mListItemWithIdClickListener = listener;
            mListItemClickListener = null;

            if (mListView != null) {
                mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The value passed is view.getId() of the row view, not the adapter's id
                        // argument, so rows need view ids for this to be meaningful.
                        mListItemWithIdClickListener.onClick(view.getId());
                    }

                });
            }
        }
    }

    /**
     * Only the grid 0 listener is stored and wrapped, in the same way as the list listener.
     */
    public void setOnGrid0ItemClickListener(OnItemClickListener listener) {
        if (isUseGridMenuAbove()) {
            mGrid0ItemClickListener = listener;

            if (mGridViewAbove != null) {
                mGridViewAbove.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        mGrid0ItemClickListener.onClick(parent, view, position);
                    }

                });
            }
        }
    }

    /**
     * Ignored unless both grid flags were committed, because isUseGridMenuBelow also requires the
     * grid 0 bit.
     */
    public void setOnGrid1ItemClickListener(OnItemClickListener listener) {
        if (isUseGridMenuBelow()) {
            mGrid1ItemClickListener = listener;

            if (mGridViewBelow != null) {
                mGridViewBelow.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        mGrid1ItemClickListener.onClick(parent, view, position);
                    }

                });
            }
        }
    }

    /*
     * Custom menu must be set after commitMenuFlag() called.
     */
    public void setCustomMenu(View menuView) {
        // Adds the caller's view as the drawer with the default menu width and makes it mMenuView,
        // so openDrawer and closeDrawer act on it.
        if (isUseCustomMenu()) {
            addView(menuView, getDefaultMenuLayoutParams());
            mMenuView = menuView;
        }
    }

    public void setCustomMenu(View menuView, int menuWidthInPixel) {
        if (isUseCustomMenu()) {
            // The given pixel width replaces menu_width; the drawer still fills the height and
            // opens from the start edge.
            LayoutParams lp = new LayoutParams(menuWidthInPixel, LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.START;
            addView(menuView, lp);
            mMenuView = menuView;
        }
    }

    public void setContentView(View contentView) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Inserting at index 0 keeps the content behind any menu child already added.
        addView(contentView, INDEX_CONTENT_VIEW, lp);
        mContentView = contentView;
    }

    /**
     * Returns false when no menu view exists yet, so it is safe to call before commitMenuFlag.
     */
    public boolean isDrawerOpen() {
        boolean isOpen = false;
        if (mMenuView != null) {
            isOpen = isDrawerOpen(mMenuView);
        }
        return isOpen;
    }

    /**
     * Does nothing when no menu view exists yet.
     */
    public void openDrawer() {
        if (mMenuView != null) {
            openDrawer(mMenuView);
        }
    }

    public void closeDrawer() {
        if (mMenuView != null) {
            closeDrawer(mMenuView);
        }
    }

    @Override
    public void disableDrawer() {
        super.disableDrawer();
    }

    @Override
    public void enableDrawer() {
        super.enableDrawer();
    }

    /**
     * Shared drawer params: the width comes from menu_width, the height fills the parent, and
     * START gravity places the drawer at the start edge.
     */
    private LayoutParams getDefaultMenuLayoutParams() {
        LayoutParams result =
                new LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.menu_width),
                        LayoutParams.MATCH_PARENT);

        result.gravity = Gravity.START;
        return result;
    }

    private boolean isUseTitleMenu() {
        return (mMenuFlag & FLAG_MENU_TITLE) > 0;
    }

    private boolean isUseListMenu() {
        return (mMenuFlag & FLAG_MENU_LIST) > 0;
    }

    private boolean isUseGridMenuAbove() {
        return (mMenuFlag & FLAG_MENU_GRID_0) > 0;
    }

    /**
     * Grid 1 counts as used only together with grid 0, e.g. mMenuFlag 0x10 alone gives false while
     * 0x18 gives true.
     */
    private boolean isUseGridMenuBelow() {
        return isUseGridMenuAbove() && ((mMenuFlag & FLAG_MENU_GRID_1) > 0);
    }

    private boolean isUseCustomMenu() {
        return (mMenuFlag & FLAG_MENU_CUSTOM) > 0;
    }
    
    /**
     * True if either login variant was committed, since both fill the same mLoginView.
     */
    private boolean isUseLoginMenu() {
        return ((mMenuFlag & FLAG_MENU_LOGIN) > 0) | ((mMenuFlag & FLAG_MENU_SIMPLE_LOGIN) > 0);
    }
    
    private boolean isUseStatusBarUnityMenu() {
        return (mMenuFlag & FLAG_MENU_STATUS_BAR_UNITY) > 0;
    }
}
