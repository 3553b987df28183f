/*
 * Stand-in for the analytics service (not rebuilt here): it keeps the members the app calls and
 * sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {

	private static final EasyTracker sInstance = new EasyTracker();
	private static final Tracker sTracker = new Tracker();

	public static EasyTracker getInstance() {
		return sInstance;
	}

	public static Tracker getTracker() {
		return sTracker;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}

	public static class Tracker {

		public void sendEvent(String category, String action, String label, Long value) {
		}

		public void sendException(String description, Throwable throwable, boolean fatal) {
		}
	}
}
