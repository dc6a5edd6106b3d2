package com.view.ppcs.support;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Activity的栈
 */
public class ActivityStack {
    private static ActivityStack instance;
    // Held weakly, so a destroyed activity is not kept in memory by this stack.
    private Set<Activity> activities =
            Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private ActivityStack() {
    }

    /**
     * Lazy singleton with no locking, so it should only be reached from the main thread.
     */
    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void push(Activity activity) {
        activities.add(activity);
    }

    /**
     * Finished activities not yet collected are still held and get finish called again.
     */
    public void finishAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
    }
}
