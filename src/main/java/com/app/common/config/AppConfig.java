/*
 * Reads values from the application's manifest meta-data bundle through PackageManager.
 * getMetaData fetches the raw object for a key, or null when the application info, the bundle or
 * the key is missing or the package lookup fails, and the public getters turn that into text or an
 * int with an empty or zero default.
 */
package com.app.common.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 读取应用的 meta-data 配置
 */
public class AppConfig {

    /**
     * 读取 meta-data 的原始值，没有时返回 null
     */
    private static Object getMetaData(Context context, String key) {
        try {
            PackageManager pm = context.getPackageManager();
            // Without the GET_META_DATA flag the returned info carries no metaData bundle.
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null == ai) {
                return null;
            }

            Bundle metaData = ai.metaData;
            if (null == metaData) {
                return null;
            }
            return metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 字符串配置，没有时返回 ""
     */
    public static String getString(Context context, String key) {
        Object value = getMetaData(context, key);
        return value == null ? "" : value.toString();
    }

    /**
     * 整数配置，没有时返回 0
     */
    public static int getInt(Context context, String key) {
        Object value = getMetaData(context, key);
        // Only a numeric meta-data value counts; a value stored as a string yields 0, and a long
        // or float is narrowed by intValue.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * 配置值的文本，没有时返回 ""
     */
    public static String getValue(Context context, String key) {
        return getString(context, key);
    }
}
