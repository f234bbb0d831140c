// Stand-in for Google Play services analytics (com.google.android.gms.analytics.GoogleAnalytics): the app's analytics instance,
// which makes Trackers and dispatches nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Logger logger = new Logger();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/**
	 * The tracking id is ignored here.
	 */
	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLocalDispatchPeriod(int seconds) {
	}
}
