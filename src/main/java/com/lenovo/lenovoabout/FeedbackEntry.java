/*
 * Shows a feedback row on the about screen when the feedback activity can be resolved and config
 * allows it. A tap opens the feedback form, and a long press opens the user's own feedback list.
 * Both intents carry the same package, entry and theme extras. isFeedbackInstalled resolves the
 * same intent that a tap launches.
 */
package com.lenovo.lenovoabout;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.lenovo.feedback.feedback.FeedbackActivity;
import com.lenovo.feedback.feedback.query.MyFeedbackActivity;
import com.lenovo.lenovoabout.AboutSection;
import com.lenovo.lenovoabout.ui.ListItemView;

import java.util.List;

public class FeedbackEntry implements AboutSection {
    LenovoAboutActivity activity;
    ListItemView feedbackItem;
    PackageManager packageManager;

    public FeedbackEntry(LenovoAboutActivity activity) {
        this.activity = activity;
        this.feedbackItem = (ListItemView) activity.findViewById(R.id.tivFeedback);
        this.packageManager = activity.getPackageManager();
    }

    @Override
    public void init() {
        boolean isFeedbackInstalled = isFeedbackInstalled();
        if (isFeedbackInstalled && activity.mAboutConfig.isShowFeedback()) {
            feedbackItem.setVisibility(View.VISIBLE);
        } else {
            feedbackItem.setVisibility(View.GONE);
        }

        // Listeners are attached even when the row is hidden, and any startActivity failure is
        // dropped silently.
        feedbackItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = buildFeedbackIntent();
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {

                }
            }
        });

        feedbackItem.setLongClickable(true);
        feedbackItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    activity.startActivity(buildMyFeedbackIntent());
                } catch (Exception e) {

                }
                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire.
                return true;
            }
        });
    }

    @Override
    public void resume() {

    }

    boolean isFeedbackInstalled() {
        // MATCH_DEFAULT_ONLY limits results to activities that accept the default category; a null
        // or empty list counts as not installed.
        List<ResolveInfo> ri = packageManager.queryIntentActivities(buildFeedbackIntent(), PackageManager.MATCH_DEFAULT_ONLY);

        boolean installed = ri != null && ri.size() > 0;
        return installed;
    }

    Intent buildFeedbackIntent() {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        intent.putExtra("pkgname", activity.getPackageName());
        intent.putExtra("entry", "about");
        // The theme is read from AboutConfig each time an intent is built.
        intent.putExtra("theme", activity.mAboutConfig.getTheme());

        return intent;
    }

    Intent buildMyFeedbackIntent() {
        Intent intent = new Intent(activity, MyFeedbackActivity.class);
        intent.putExtra("pkgname", activity.getPackageName());
        intent.putExtra("entry", "about");
        intent.putExtra("theme", activity.mAboutConfig.getTheme());

        return intent;
    }
}
