/*
 * Keeps a process-wide list of live activities so that all of them can be finished at once.
 * BaseActivity adds itself in onCreate and removes itself in onDestroy. Every method synchronizes
 * on the single instance.
 */
package com.android.app.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();
    private final List<Activity> activities = new ArrayList<>();

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every tracked activity.
     */
    public synchronized void removeAllActivity() {
        for (Activity activity : new ArrayList<>(activities)) {
            // Skips activities that are already finishing, so finish is not requested twice.
            if (!activity.isFinishing()) activity.finish();
        }
        activities.clear();
    }
}
