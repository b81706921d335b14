/*
 * Keeps a static, synchronized list of open activities; adding an activity already in the list is
 * ignored, so each appears at most once, and removing one that is absent does nothing.
 */
package com.garlalia.medical.patient.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 已打开的Activity容器：BaseActivity在创建时加入，在finish或销毁时移除。
 */
public class ActivityManager {

	private static final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public static synchronized void delActivity(Activity activity) {
		activities.remove(activity);
	}
}
