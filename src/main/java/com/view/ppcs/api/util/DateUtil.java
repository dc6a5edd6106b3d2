package com.view.ppcs.api.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间格式化
 */
public class DateUtil {

    /**
     * 秒数转为 "mm:ss"，满一小时为 "HH:mm:ss"，如 75 得 "01:15"，3675 得 "01:01:15"
     */
    public static String secToTime(int seconds) {
        // Negative input shows as "00:00".
        if (seconds < 0) {
            seconds = 0;
        }
        int hour = seconds / 3600;
        int minute = seconds % 3600 / 60;
        int second = seconds % 60;
        // No day rollover: 90000 gives "25:00:00".
        if (hour > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
        }
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }

    /**
     * 按 pattern 格式化日期，如 "yyyy-MM-dd HH:mm:ss"
     */
    public static String parseDateToStr(Date date, String pattern) {
        // A new formatter on every call, since SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits ASCII.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * 本地时区比 UTC 快的秒数（含夏令时），如东八区为 28800
     */
    public static int getTimeZoneDiffSec() {
        // Uses the offset in effect now, so for a time on the other side of a daylight-saving
        // change it is an hour off.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }
}
