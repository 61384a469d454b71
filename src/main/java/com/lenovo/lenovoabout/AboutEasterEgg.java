package com.lenovo.lenovoabout;

import android.view.View;

import com.lenovo.lenovoabout.api.AboutConfig;
import com.lenovo.lenovoabout.api.AboutConfigChecker;
import com.lenovo.lenovoabout.AboutSection;
import com.lenovo.lenovoabout.ui.debug.DebugInfoPage;

import java.io.File;

public class AboutEasterEgg implements AboutSection {
    LenovoAboutActivity activity;
    DebugInfoPage easterEgg;
    AboutConfigChecker configChecker;
    AboutConfig aboutConfig;

    /**
     * Starting at -1 makes the first tap's gap about the current epoch time, so the first tap is
     * never rapid.
     */
    long lastClickTime = -1;
    int iconClickCount = 0;
    int copyrightClickCount = 0;


    public AboutEasterEgg(LenovoAboutActivity activity) {
        this.activity = activity;
        this.configChecker = new AboutConfigChecker(activity);
        this.easterEgg = new DebugInfoPage(activity);
        this.aboutConfig = new AboutConfig(activity);
    }

    boolean isRapidClick() {
        long ct = System.currentTimeMillis();
        long lt = lastClickTime;
        lastClickTime = ct;

        // Example: taps at 5000 and 6500 ms give a gap of 1500, which is rapid; a gap of exactly
        // 2000 is not.
        return (ct - lt) < 2000;
    }

    boolean isUnlocked() {
        return iconClickCount >= 2 && copyrightClickCount >= 2;
    }

    @Override
    public void init() {
        // Without the marker file the icon gets no listener, so iconClickCount stays 0 and
        // isUnlocked can never turn true.
        if (isDebugBuild()) {
            activity.findViewById(R.id.ivAppIcon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isRapidClick()) {
                        ++iconClickCount;
                        triggerEasterEgg();
                    } else {
                        iconClickCount = 1;
                    }
                }
            });
        }

        activity.findViewById(R.id.llCopyright).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRapidClick()) {
                    ++copyrightClickCount;
                    triggerEasterEgg();
                } else {
                    copyrightClickCount = 1;
                }
            }
        });
    }

    @Override
    public void resume() {

    }

    boolean isDebugBuild() {
        File debugFile = new File("/sdcard/about_feedback.debug");
        return debugFile.exists();
    }

    private void triggerEasterEgg() {
        if (isUnlocked()) {
            if (isDebugBuild()) {
                // Both counts reset before the page is shown, so the next unlock needs the full
                // sequence again; a failure in show2 is only printed.
                iconClickCount = 0;
                copyrightClickCount = 0;

                try {
                    easterEgg.show2();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
