/*
 * Animated bottom dialog drawn inside an overlay that is added to the activity's decor view.
 * setupViews builds the overlay, blur layer, dim layer, inflated layout and the show and hide
 * animators once, then reuses them; subclasses override it to bind their own views after calling
 * super. show runs setupViews, grabs a blurred screen image when it can and plays the show
 * animation. Done, cancel and taps on the dim layer play the hide animation, whose end calls
 * onConfirmed or onCancelled. The animating flag drops any show or hide started while an animation
 * runs.
 */
package com.lenovo.android.calendar.extensions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lenovo.android.calendar.R;

import java.lang.reflect.Method;

public abstract class DialogHelper {
    private int screenWidth;
    private int screenHeight;
    /**
     * Distance in pixels the dialog sits below its shown position while hidden, taken from the
     * goto_dialog_height dimension.
     */
    private float dialogHeight;
    private Button doneButton;
    private Button cancelButton;
    protected View dimView;
    protected FrameLayout overlay;
    protected View blurView;
    protected View dialogView;
    protected Activity activity;

    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator;

    private Bitmap blurBitmap = null;

    private boolean blurSupported = true;

    private int layoutId;

    public DialogHelper(Activity activity, int dialogLayout) {
        this.activity = activity;
        this.layoutId = dialogLayout;
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        Log.d("DialogHelper", "screenW=" + screenWidth + ", screenH:" + screenHeight);
        dialogHeight = activity.getResources().getDimensionPixelSize(R.dimen.goto_dialog_height);
    }

    /**
     * Lets a tapped title view open the dialog, closing any soft keyboard first.
     */
    private View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard();
            show();
        }
    };

    public void bindTitleClick(View titleView) {
        titleView.setOnClickListener(titleClickListener);
    }

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hide(true);
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hide(false);
        }
    };

    private View.OnClickListener dimClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hide(false);
        }
    };

    /**
     * animating is set when an animator starts and cleared at its end; shown turns true only when
     * the show animation finishes; notifyOnHide decides between onConfirmed and onCancelled for
     * the pending hide.
     */
    private boolean animating;
    private boolean shown;
    private boolean notifyOnHide;

    public boolean isShown() {
        return shown;
    }

    /** The callers' other names: attachTo binds a view, the showing pair asks and closes. */
    public void attachTo(View titleView) {
        bindTitleClick(titleView);
    }

    public boolean isShowing() {
        return isShown();
    }

    public boolean isPickerShowing() {
        return isShown();
    }

    public void setShowing(boolean showing) {
        if (showing) {
            show();
        } else {
            hide(false);
        }
    }

    public void setPickerShowing(boolean showing) {
        setShowing(showing);
    }

    protected abstract void onConfirmed();
    protected abstract void onCancelled();

    private AnimatorListenerAdapter showListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            // The views start hidden below and transparent before the overlay becomes visible, so
            // nothing flashes at the final position.
            dialogView.setTranslationY(dialogHeight);
            blurView.setAlpha(0);
            dimView.setAlpha(0);
            overlay.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animating = false;
            shown = true;
            dialogView.setTranslationY(0);
            blurView.setAlpha(1);
            dimView.setAlpha(1);
        }
    };

    private AnimatorListenerAdapter hideListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // The overlay leaves the layout only after the hide finishes, and the subclass hook
            // runs with the views already hidden.
            animating = false;
            shown = false;
            dialogView.setTranslationY(dialogHeight);
            blurView.setAlpha(0);
            dimView.setAlpha(0);
            overlay.setVisibility(View.GONE);
            if (notifyOnHide) {
                onConfirmed();
            } else {
                onCancelled();
            }
        }
    };

    protected void setupViews() {
        // Bottom offset: with no saved keyboard height (-1) it is the root height minus the
        // visible frame height, so root 1920 with frame top 72 and bottom 1776 gives 216. With a
        // saved value h it is the root height minus (h - top). The status bar height is then
        // subtracted, giving 216 - 72 = 144 in the example.
        int height = PreferenceUtil.getSharedPreferences(activity).getInt("virtual_keyboard_bottom_height", -1);
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        Rect r = new Rect();
        decorView.getWindowVisibleDisplayFrame(r);
        int screenHeight = decorView.getRootView().getHeight();
        int heightDifference = -1;
        if (height == -1) {
            heightDifference = screenHeight - (r.bottom - r.top);
        } else {
            heightDifference =  screenHeight - ( height - r.top);
        }
        int resourceId = activity.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            int statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            heightDifference -= statusBarHeight;
        }
        // Each view and animator is created only on the first call, so the margin and animation
        // endpoints keep the offset computed then; later calls recompute it without applying it.
        if (overlay == null) {
            overlay = new FrameLayout(activity);
            decorView.addView(overlay);
        }
        if (blurView == null) {
            blurView = new View(activity);
            overlay.addView(blurView);
        }
        if (dimView == null) {
            dimView = new View(activity);
            // Half-transparent black layer whose taps outside the dialog count as a cancel.
            dimView.setBackgroundColor(0x80000000);
            overlay.addView(dimView);
            dimView.setOnClickListener(dimClickListener);
        }
        if (dialogView == null) {
            dialogView = LayoutInflater.from(activity).inflate(layoutId, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // Bottom-aligned across the full width and lifted by the computed offset.
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = heightDifference;
            overlay.addView(dialogView, params);
        }
        if (doneButton == null) {
            doneButton = (Button) dialogView.findViewById(R.id.btn_done);
            doneButton.setOnClickListener(doneClickListener);
        }
        if (cancelButton == null) {
            cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(cancelClickListener);
        }
        if (showAnimator == null) {
            showAnimator = new AnimatorSet();
            // Blur and dim fade in while the dialog slides from dialogHeight to the offset, all in
            // 300 ms; the hide animator plays the reverse.
            showAnimator.playTogether(
                    ObjectAnimator.ofFloat(blurView, "alpha", 0, 1),
                    ObjectAnimator.ofFloat(dimView, "alpha", 0, 1),
                    ObjectAnimator.ofFloat(dialogView, "translationY", dialogHeight, heightDifference)
            );
            showAnimator.setDuration(300);
            showAnimator.addListener(showListener);
        }
        if (hideAnimator == null) {
            hideAnimator = new AnimatorSet();
            hideAnimator.playTogether(
                    ObjectAnimator.ofFloat(blurView, "alpha", 1, 0),
                    ObjectAnimator.ofFloat(dimView, "alpha", 1, 0),
                    ObjectAnimator.ofFloat(dialogView, "translationY", heightDifference , dialogHeight)
            );
            hideAnimator.setDuration(300);
            hideAnimator.addListener(hideListener);
        }
    }

    public void show() {
        // setupViews runs even while an animation is in progress, so subclasses rebind their views
        // on every call.
        setupViews();
        if (!animating) {
            captureBlur();
            animating = true;
            showAnimator.start();
        }
    }

    public void hide(boolean notify) {
        // A hide requested during any animation is ignored, and so is its notify value.
        if (!animating) {
            notifyOnHide = notify;
            animating = true;
            hideAnimator.start();
        }
    }

    private void captureBlur() {
        if (!blurSupported) {
            Log.d("DialogHelper", "blur not support");
            return;
        }
        // Screen size is cut to whole 256-pixel blocks and scaled by 32: for example, 1080 x 1920
        // gives 32*4 = 128 by 32*7 = 224.
        int bw = 32 * (screenWidth / 256);
        int bh = 32 * (screenHeight / 256);
        int ratio = 10;
        try {
            // try reflect method
            Class sf = Class.forName("android.view.SurfaceControl");
            Method m = sf.getMethod("screenshot_blur", int.class, int.class, int.class);
            Bitmap bitmap = (Bitmap) m.invoke(sf, bw, bh, ratio);
            if (bitmap != null) {
                // The previous bitmap is recycled only once a new one has arrived, so a null
                // result leaves the old image in use.
                if (blurBitmap != null) {
                    Log.d("DialogHelper", "recycle old bitmap");
                    blurBitmap.recycle();
                }
                blurBitmap = bitmap;
            }
        } catch (Exception e) {
            blurSupported = false;
            e.printStackTrace();
        }
        if (blurBitmap != null) {
            Log.d("", "w:" + blurBitmap.getWidth() + " h:" + blurBitmap.getHeight());
            blurView.setBackgroundDrawable(new BitmapDrawable(blurBitmap));
        }
    }

    private void hideKeyboard() {
        View view = activity.getCurrentFocus();
        // Skips the call when nothing has focus or the focused view is not attached to a window.
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
