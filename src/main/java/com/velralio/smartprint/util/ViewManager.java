package com.velralio.smartprint.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide list of the live screens, so that all of them can be closed at once.
 */
public class ViewManager {
	private static final Logger logger = LoggerFactory.getLogger(ViewManager.class);

	private static ViewManager instance;

	private final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized ViewManager getInstance() {
		if (instance == null) {
			instance = new ViewManager();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activities.add(activity);
	}

	public synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every registered screen and empties the list.
	 */
	public synchronized void removeAllClass() {
		logger.debug("removeAllClass() - " + activities.size() + " activities");
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
