package com.view.ppcs.support;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.view.ppcs.R;

/**
 * Status bar相关工具类
 */
public class StatusBarUtil {
    /**
     * Sets a white status bar with dark icons. The calls used need API 21 and 23, so older systems
     * keep their own status bar.
     */
    public static void setLightStatusBar(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.white));
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
