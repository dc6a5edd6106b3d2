/*
 * Tracks whether the application has any started activity, using a count kept inside the lifecycle
 * callbacks. When the count rises from 0 to 1 it reports onForeground. When it falls back to 0, it
 * finishes the activity that just stopped and then reports onBackground. register must run before
 * any activity starts, or the count will not match the real number of activities.
 */
package com.view.ppcs.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 监视进入后台和回到前台的动作
 */
public class ActivityMonitor {
    private ForegroundListener listener;

    private Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        private int activityCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Only the first start after none are visible counts as a return to the foreground.
            activityCount++;
            if (activityCount == 1) {
                if (listener != null) {
                    listener.onForeground();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Without a listener the count still drops, but the activity is neither finished nor
            // reported.
            activityCount--;
            if (activityCount == 0) {
                if(listener != null) {
                    activity.finish();
                    listener.onBackground();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Replaces any earlier listener. The callbacks object, and so its count, is shared.
     */
    public void register(Application application, ForegroundListener listener) {
        this.listener = listener;
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }
}
