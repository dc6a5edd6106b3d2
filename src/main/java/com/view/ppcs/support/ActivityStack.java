package com.view.ppcs.support;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Activity的栈
 */
public class ActivityStack {
    private static ActivityStack instance;
    private List<Activity> activities = new LinkedList<>();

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
     * Activities are never removed, so finished ones stay in the list and get finish called again.
     */
    public void finishAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
    }
}
