package com.talranix.utils;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The registry of open activities: BaseFragmentActivity adds itself in onCreate and removes
 * itself in finish(); clearActivityList finishes them all (logout, back to home, quit).
 */
public class CrashHandler {
	private static final ArrayList<Activity> activityList = new ArrayList<Activity>();

	public static synchronized void add(Activity activity) {
		// Null and duplicates are ignored, so one remove undoes any number of adds.
		if (activity != null && !activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	public static synchronized void remove(Activity activity) {
		activityList.remove(activity);
	}

	public static synchronized int getActivityListSize() {
		return activityList.size();
	}

	/**
	 * Empties the registry, then finishes every activity that was in it.
	 */
	public static void clearActivityList() {
		ArrayList<Activity> list;
		synchronized (CrashHandler.class) {
			// Copied and cleared under the lock, then finished outside it, so a finish() that
			// calls remove() cannot change the list being walked.
			list = new ArrayList<Activity>(activityList);
			activityList.clear();
		}
		for (Activity activity : list) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
