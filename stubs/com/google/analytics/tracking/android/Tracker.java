// Stand-in for Google Analytics' tracker (not served by any registry): logs each event and view.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	static final String TAG = "GoogleAnalytics";

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i(TAG, trackingId + " event: " + category + " / " + action + " / " + label + " / " + value);
	}

	public void sendView(String screen) {
		Log.i(TAG, trackingId + " view: " + screen);
	}
}
