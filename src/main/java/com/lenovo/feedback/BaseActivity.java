/*
 * Base activity for the feedback screens: onCreate sets up the context, the application instance
 * and an AboutConfig, and the action bar theme from that config chooses between a custom in-layout
 * bar and the platform ActionBar. A positive theme id means custom: onCreate drops the window
 * title, and configActionBar later styles the custom bar's background, title colours, buttons and
 * status bar from that theme's attributes. configActionBar looks up the custom bar views and
 * attaches listeners on both paths, so a subclass must set a content view holding them before
 * calling it. The bar buttons and matching menu items open my-feedback, settings and new-feedback
 * screens, passing the current theme name. The back key and home-as-up both go to onBackPressed.
 */
package com.lenovo.feedback;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.ex.chips.R;
import com.lenovo.feedback.feedback.FeedbackActivity;
import com.lenovo.feedback.feedback.query.MyFeedbackActivity;
import com.lenovo.feedback.setting.SettingsActivity;
import com.lenovo.lenovoabout.api.AboutConfig;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Method;

public abstract class BaseActivity extends Activity {
    protected Context mContext;
    protected FeedbackApplication mFeedbackApplication;
    protected AboutConfig mAboutConfig;

    /**
     * Null until findCustomActionBarViews runs; the show and hide methods and both setTitle
     * overrides use them, so they need configActionBar to have run first.
     */
    private ImageView ivMyFeedback, ivMyInformation, ivAddFeedback, ivBack;
    private View vActionBar;
    private TextView tvTitle1, tvTitle2;
    private RelativeLayout mBackLyt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mFeedbackApplication = FeedbackApplication.getInstance(this);
        mAboutConfig = new AboutConfig(this);
        if (isCustomActionBar()) {
            // A window feature has to be requested before content is added, so subclasses need to
            // call super.onCreate before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    protected void prepareData() {
    }

    protected void initExtras() {
    }

    protected void findViews() {
    }

    protected void setListeners() {
    }

    protected void setViews() {
    }

    /**
     * Any value other than "dark", including null, gives the light theme. setTheme affects only
     * views inflated afterwards, so this must run before the content view is set.
     */
    protected void configTheme() {
        if ("dark".equals(FeedbackConfig.sTheme)) {
            setTheme(R.style.FeedbackTheme_Dark);
        } else {
            setTheme(R.style.FeedbackTheme_Light);
        }
    }

    void findCustomActionBarViews() {
        ivBack = (ImageView) findViewById(R.id.back);
        vActionBar = findViewById(R.id.fbActionBar);
        tvTitle1 = (TextView) findViewById(R.id.title);
        tvTitle2 = (TextView) findViewById(R.id.title2);
        ivMyFeedback = (ImageView) findViewById(R.id.myFeedbackBtn);
        ivMyInformation = (ImageView) findViewById(R.id.personalInfoBtn);
        ivAddFeedback = (ImageView) findViewById(R.id.addFeedbackBtn);
        mBackLyt = (RelativeLayout) findViewById(R.id.backLyt);
    }

    void setCustomActionBarViewListeners() {
        // The back area can take focus from keys but not from touch; the focus listener mirrors
        // focus into the selected state so its selector can highlight it.
        mBackLyt.setFocusable(true);
        mBackLyt.setFocusableInTouchMode(false);
        mBackLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mBackLyt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mBackLyt.setSelected(hasFocus);
            }
        });
        ivMyFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMyfeedbackClicked();
            }
        });
        ivMyInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMyInformationClicked();
            }
        });
        ivAddFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddFeedbackClicked();
            }
        });
    }

    protected void showMyFeedback() {
        ivMyFeedback.setVisibility(View.VISIBLE);
    }

    protected void showMyInformation() {
        ivMyInformation.setVisibility(View.VISIBLE);
    }

    protected void showAddFeedback() {
        ivAddFeedback.setVisibility(View.VISIBLE);
    }

    protected void onMyfeedbackClicked() {
        Intent intent = new Intent(this, MyFeedbackActivity.class);
        intent.putExtra("theme", FeedbackConfig.sTheme);
        startActivity(intent);
    }

    protected void onMyInformationClicked() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    protected void onAddFeedbackClicked() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        intent.putExtra("theme", FeedbackConfig.sTheme);
        // Opened for a result with request code 0, with MYFB set to true alongside the theme.
        intent.putExtra("MYFB", true);
        startActivityForResult(intent, 0);
    }

    protected void configActionBar() {
        // Whether the status bar is tinted is decided by the action bar theme
        boolean set = isTintStatusBar();
        configActionBar(set);
    }

    /**
     * Reads abIsTintStatusBar from the action bar theme and defaults to true when the theme does
     * not define it. The TypedArray is recycled once the value is read.
     */
    private boolean isTintStatusBar() {
        int theme = mAboutConfig.getActionBarTheme();
        int[] attrs = new int[]{
                R.attr.abIsTintStatusBar
        };
        TypedArray ta = obtainStyledAttributes(theme, attrs);
        boolean result = ta.getBoolean(0, true);
        ta.recycle();
        return result;
    }

    protected void configActionBar(boolean setStatusBar) {
        // Views are found and listeners attached before the branch, so even the system action bar
        // path needs the back area, buttons and titles in the layout.
        findCustomActionBarViews();
        setCustomActionBarViewListeners();
        // A positive action bar theme uses the custom action bar, otherwise the system one
        if (isCustomActionBar()) {
            useCustomActionBar(setStatusBar);
        } else {
            useSystemActionBar();
        }
    }

    protected boolean isCustomActionBar() {
        // A positive resource id selects the custom bar; 0 or a negative value selects the
        // platform ActionBar.
        return mAboutConfig.getActionBarTheme() > 0;
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        // Sets or clears FLAG_TRANSLUCENT_STATUS on a copy of the window attributes. The change
        // takes effect only when setAttributes writes them back, and the flag exists only from API
        // 19, so callers check the version first.
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    protected void useSystemActionBar() {
        // The custom bar is hidden, and the platform bar shows the up arrow through
        // showBackButton. The custom views that method toggles stay inside the hidden bar.
        vActionBar.setVisibility(View.GONE);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
        }
        showBackButton();
    }

    protected void showBackButton() {
        // Configure the action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ivBack.setVisibility(View.VISIBLE);
        tvTitle1.setVisibility(View.VISIBLE);
        tvTitle2.setVisibility(View.GONE);
    }

    /**
     * Clears the back area's click listener; showBackButton does not restore it, only
     * setCustomActionBarViewListeners does.
     */
    protected void hideBackButton() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        ivBack.setVisibility(View.GONE);
        tvTitle1.setVisibility(View.GONE);
        tvTitle2.setVisibility(View.VISIBLE);
        mBackLyt.setOnClickListener(null);
    }

    /**
     * 通过反射调用窗口的 romUI_setDarkStatusIcon 方法
     *
     * @param islight true黑色字体  false白色字体
     */
    public void setDarkStatusIcon(boolean islight) {
        // The method is looked up by name on the runtime Window class. Where it does not exist,
        // getMethod throws, the exception is printed, and the call has no effect.
        try {
            Window window = getWindow();
            Class<?> clazz = window.getClass();
            Class[] argsClass = new Class[1];
            argsClass[0] = boolean.class;
            Object[] argsObj = new Object[1];
            argsObj[0] = Boolean.valueOf(islight);
            Method method = clazz.getMethod("romUI_setDarkStatusIcon", argsClass);
            method.invoke(window, argsObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void useCustomActionBar(boolean setStatusBar) {
        // The bar is made visible before the theme check. Through configActionBar the theme is
        // always positive here, so the early return only matters for direct calls from subclasses.
        vActionBar.setVisibility(View.VISIBLE);
        int theme = mAboutConfig.getActionBarTheme();
        if (theme < 0) {
            return;
        }

        TypedValue tv = new TypedValue();
        // Each ta.getXxx(i) below reads attrs[i], so reordering or inserting an attribute means
        // updating every index that follows.
        int[] attrs = new int[]{R.attr.abStatusBarTintColor,
                R.attr.abActionBarBackground, R.attr.abActionBarTitleTextColor,
                R.attr.abBackButton, R.attr.abBackButtonBackground,
                R.attr.fbMyFeedbackBtn, R.attr.fbMyFeedbackBtnBackground,
                R.attr.fbPersonalInfoBtn,
                R.attr.fbPersonalInfoBtnBackground, R.attr.fbAddFeedbackBtn,
                R.attr.fbAddFeedbackBtnBackground, R.attr.abIsStatusBarDarkIcon};
        TypedArray ta = obtainStyledAttributes(theme, attrs);
        Drawable tintDrawable = ta.getDrawable(0);

        // The tint needs both a drawable from the theme and the caller's consent. The status bar
        // is made translucent first on KitKat and later so that the tint view from
        // SystemBarTintManager is drawn behind it.
        if (tintDrawable != null && setStatusBar) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setTranslucentStatus(true);
            }
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            // enable status bar tint
            tintManager.setStatusBarTintEnabled(true);
            // set a custom tint color for status bar
            tintManager.setStatusBarTintDrawable(tintDrawable);
        }

        Drawable actionbarBg = ta.getDrawable(1);
        if (actionbarBg != null) {
            vActionBar.setBackgroundDrawable(actionbarBg);
        }

        // Colour from the activity's own theme, used as the fallback when the action bar theme
        // lacks abActionBarTitleTextColor.
        getTheme().resolveAttribute(R.attr.actionBarTitleTextColor, tv, true);
        int abActionBarTitleTextColor = ta.getColor(2, tv.data);
        tvTitle1.setTextColor(abActionBarTitleTextColor);
        tvTitle2.setTextColor(abActionBarTitleTextColor);
        Drawable abBackButton = ta.getDrawable(3);
        if (abBackButton != null) {
            ivBack.setImageDrawable(abBackButton);
        }
        Drawable abBackButtonBackground = ta.getDrawable(4);
        if (abBackButtonBackground != null) {
            ivBack.setBackgroundDrawable(abBackButtonBackground);
        }

        Drawable myFeedbackDrawable = ta.getDrawable(5);
        if (myFeedbackDrawable != null) {
            ivMyFeedback.setImageDrawable(myFeedbackDrawable);
        }
        Drawable myFeedbackDrawableBackground = ta.getDrawable(6);
        if (myFeedbackDrawableBackground != null) {
            ivMyFeedback.setBackgroundDrawable(myFeedbackDrawableBackground);
        }
        Drawable personalInfoDrawable = ta.getDrawable(7);
        if (personalInfoDrawable != null) {
            ivMyInformation.setImageDrawable(personalInfoDrawable);
        }
        Drawable personalInfoDrawableBackground = ta.getDrawable(8);
        if (personalInfoDrawableBackground != null) {
            ivMyInformation.setBackgroundDrawable(personalInfoDrawableBackground);
        }
        Drawable addFeedbackDrawable = ta.getDrawable(9);
        if (addFeedbackDrawable != null) {
            ivAddFeedback.setImageDrawable(addFeedbackDrawable);
        }
        Drawable addFeedbackDrawableBackground = ta.getDrawable(10);
        if (addFeedbackDrawableBackground != null) {
            ivAddFeedback.setBackgroundDrawable(addFeedbackDrawableBackground);
        }

        // Defaults to true, meaning dark status icons, when the theme leaves the attribute out.
        boolean abStatusBarDarkIcon = ta.getBoolean(11, true);
        setDarkStatusIcon(abStatusBarDarkIcon);

        // Must come after the last read; ta cannot be used afterwards.
        ta.recycle();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Both title views are updated because only one of them is visible, depending on whether
        // the back button is shown.
        super.setTitle(title);
        tvTitle1.setText(title);
        tvTitle2.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        tvTitle1.setText(titleId);
        tvTitle2.setText(titleId);
    }

    protected int customActionBar() {
        return -1;
    }

    protected void onHomeAsUpClicked() {
        onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Each handled id still falls through to super, whose return value is returned.
        if (itemId == android.R.id.home) {
            onHomeAsUpClicked();
        } else if (itemId == R.id.menuMyFeedback) {
            onMyfeedbackClicked();
        } else if (itemId == R.id.menuMyInformation) {
            onMyInformationClicked();
        } else if (itemId == R.id.menuAddFeedback) {
            onAddFeedbackClicked();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back is handled here and reported as consumed; every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
