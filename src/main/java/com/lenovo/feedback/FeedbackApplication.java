package com.lenovo.feedback;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The feedback screens that are open, so that a finished report can close them all.
 */
public class FeedbackApplication {
	private static FeedbackApplication sInstance;
	private final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized FeedbackApplication getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FeedbackApplication();
		}
		return sInstance;
	}

	public List<Activity> getActivities() {
		return activities;
	}
}
