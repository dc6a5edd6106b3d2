/*
 * Stores one video quality integer per device ID in the private "VIDEO_QUALITY" preferences file;
 * a device with no stored value reads as 2.
 */
package com.view.ppcs.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 记录视频画质
 */
public class VideoQualityPrefs {
    public static int getQuality(Context context, String did) {
        SharedPreferences prefs = context.getSharedPreferences("VIDEO_QUALITY", Context.MODE_PRIVATE);
        Map<String, ?> all = prefs.getAll();
        // An empty file and a missing key both give 2.
        int quality = 2;
        if (!all.isEmpty()) {
            quality = prefs.getInt(did, 2);
        }
        return quality;
    }

    public static void setQuality(Context context, String did, int quality) {
        SharedPreferences prefs = context.getSharedPreferences("VIDEO_QUALITY", Context.MODE_PRIVATE);
        // commit writes synchronously before returning; its success flag is not checked.
        prefs.edit().putInt(did, quality)
                .commit();
    }
}
