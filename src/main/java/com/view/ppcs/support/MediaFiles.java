/*
 * Builds File paths under the external storage root, in a folder named after the app_name string,
 * with Photo, Video and thumbnail subfolders. It also names captures by device lid and timestamp
 * and formats byte counts for display. The folder getters only build File objects and never create
 * folders.
 */
package com.view.ppcs.support;

import android.content.Context;
import android.os.Environment;

import com.view.ppcs.R;
import com.view.ppcs.api.util.DateUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * 文件路径相关
 */
public class MediaFiles {
    /**
     * 图片文件夹
     */
    public static File getPhotoDir(Context context) {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                context.getString(R.string.app_name) + "/Photo");
    }

    /**
     * 视频文件夹
     */
    public static File getVideoDir(Context context) {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                context.getString(R.string.app_name) + "/Video");
    }


    /**
     * 图片缩略图文件夹
     */
    public static File getThumbnailDir(Context context) {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                context.getString(R.string.app_name) + "/thumbnail");
    }

    /**
     * 为图片命名
     */
    public static String createPhotoName(String lid) {
        // Millisecond timestamp, so two captures in the same second get names of their own.
        return lid + "-" + DateUtil.parseDateToStr(new Date(System.currentTimeMillis()),
                "yyyyMMddHHmmssSSS") + ".jpg";
    }

    /**
     * 为视频命名
     */
    public static String createVideoName(String lid) {
        // Seconds precision, so two videos started in the same second for one lid get the same
        // name.
        return lid + "-" + DateUtil.parseDateToStr(new Date(System.currentTimeMillis()),
                "yyyyMMddHHmmss") + ".mp4";
    }

    /**
     * Uses binary units with two decimals: 1536 gives 1536/1024 = 1.5, shown as "1.50KB", and 512
     * gives "512.00B".
     */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        // Zero is handled separately because the "#.00" pattern would print ".00".
        if (size == 0) {
            fileSizeString = "0B";
        } else if (size < 1024) {
            fileSizeString = df.format((double) size) + "B";
        } else if (size < 1048576) {
            fileSizeString = df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            fileSizeString = df.format((double) size / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) size / 1073741824) + "GB";
        }
        return fileSizeString;
    }
}
