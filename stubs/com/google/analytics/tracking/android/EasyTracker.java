// Stand-in for Google Analytics' EasyTracker (not served by any registry): logs the end of each activity.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {

	private static final EasyTracker instance = new EasyTracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	public void activityStop(Activity activity) {
		Log.i(Tracker.TAG, "activity stopped: " + activity.getClass().getSimpleName());
	}
}
