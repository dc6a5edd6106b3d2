/*
 * Keeps byte counts for one id in four TrafficMonitor instances, for the second, minute, hour and
 * day units, and feeds each addTrafficStat call into all four. registerMonitor fixes their list
 * order, and getTrafficStat and getTrafficStatNow depend on that order. startMonitor runs a
 * one-second RxJava timer that reports the formatted second figure to a listener and then resets
 * that counter. stopMonitor cancels the timer and resets all four counters.
 */
package com.velravik.video.controller;

import android.content.Context;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class TrafficMonitorHelper {

    public static TrafficMonitorHelper newTrafficMonitorHelper(Context ctx, String id) {
        return new TrafficMonitorHelper(ctx, id);
    }

    private Context mCtx;
    private String mId;

    /**
     * Indexes 0 to 3 hold the second, minute, hour and day monitors, in that order.
     */
    private ArrayList<TrafficMonitor> monitors;

    private OnTrafficMonitorListener mOnTrafficListener;

    private Subscription mSubscribe;

    public TrafficMonitorHelper(Context ctx, String id) {
        super();
        mCtx = ctx;
        mId = id;
        registerMonitor(mId);
    }

    private void addTrafficStat(TrafficMonitor tm,
                                long millisecond, long bytes) {
        tm.addTrafficStat(millisecond, bytes);
    }

    private void registerMonitor(String id) {
        monitors = new ArrayList<>();
        monitors.add(generateSecondMonitor(id));
        monitors.add(generateMinuteMonitor(id));
        monitors.add(generateHourMonitor(id));
        monitors.add(generateDayMonitor(id));
    }

    /**
     * Uses 1024-based steps and always two decimals; 500 gives "500.00B", 1048576 gives "1.00MB",
     * and 0 is special-cased as "0B".
     */
    public static String sizeConverter(long size) {
        DecimalFormat df = new DecimalFormat("#.00");
        if (size == 0) {
            return "0B";
        } else if (size < 1024) {
            return df.format((double) size) + "B";
        } else if (size < 1048576) {
            return df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824L) {
            return df.format((double) size / 1048576) + "MB";
        } else {
            return df.format((double) size / 1073741824L) + "GB";
        }
    }

    public void addTrafficStat(long millisecond, long bytes) {
        for (TrafficMonitor tm : monitors) {
            addTrafficStat(tm, millisecond, bytes);
        }
    }

    public void cleanTrafficStat() {
        for (TrafficMonitor tm : monitors) {
            tm.cleanTrafficStat();
        }
    }

    public TrafficMonitor generateDayMonitor(String id) {
        return TrafficMonitor.get(id, TrafficMonitor.Unit.DAY);
    }

    public TrafficMonitor generateHourMonitor(String id) {
        return TrafficMonitor.get(id, TrafficMonitor.Unit.HOUR);
    }

    /**
     * 每分钟产生流量
     */
    public TrafficMonitor generateMinuteMonitor(String id) {
        return TrafficMonitor.get(id, TrafficMonitor.Unit.MINUTE);
    }

    /**
     * 每秒产生流量
     */
    public TrafficMonitor generateSecondMonitor(String id) {
        return TrafficMonitor.get(id, TrafficMonitor.Unit.SECOND);
    }

    public String getPrettyTrafficStat(TrafficMonitor.Unit unit) {
        // The "/s" suffix is added whatever the unit.
        return TrafficMonitorHelper.sizeConverter(getTrafficStat(unit)) + "/s";
    }

    public long getTrafficStat(TrafficMonitor.Unit unit) {
        // Maps each unit to its list index; any other value falls through to 0.
        switch (unit) {
            case SECOND:
                return monitors.get(0).getTrafficStat();
            case MINUTE:
                return monitors.get(1).getTrafficStat();
            case HOUR:
                return monitors.get(2).getTrafficStat();
            case DAY:
                return monitors.get(3).getTrafficStat();
        }
        return 0;
    }

    public long getTrafficStatNow(TrafficMonitor.Unit unit) {
        // Uses the same index mapping as getTrafficStat.
        switch (unit) {
            case SECOND:
                return monitors.get(0).getTrafficStatNow();
            case MINUTE:
                return monitors.get(1).getTrafficStatNow();
            case HOUR:
                return monitors.get(2).getTrafficStatNow();
            case DAY:
                return monitors.get(3).getTrafficStatNow();
        }
        return 0;
    }

    public void startMonitor(final String id, OnTrafficMonitorListener onTrafficListener) {
        // The listener is always replaced, but the timer is only created when none is running.
        mOnTrafficListener = onTrafficListener;
        if (mSubscribe == null) {
            // Every second, on the main thread, the latest per-second figure is reported and then
            // the second monitor is reset; the minute, hour and day totals keep building up.
            mSubscribe = Observable.interval(1000, 1000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            // Reports with mId, not the id passed to startMonitor.
                            if (mOnTrafficListener != null)
                                mOnTrafficListener.onTrafficStatistics(mId, getPrettyTrafficStat(TrafficMonitor.Unit.SECOND));
                            monitors.get(0).cleanTrafficStat();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // An error ends the timer stream after it is logged.
                            Log.e("TrafficMonitorHelper", "e:" + throwable.getMessage());
                        }
                    });
        }
    }

    public void stopMonitor(String id) {
        mOnTrafficListener = null;
        if (mSubscribe != null) {
            if (!mSubscribe.isUnsubscribed()) {
                mSubscribe.unsubscribe();
            }
        }
        // Setting this to null lets the next startMonitor create a new timer.
        mSubscribe = null;
        if (monitors != null) {
            for (TrafficMonitor trafficMonitor : monitors) {
                // Resets every counter, including the day total.
                trafficMonitor.cleanTrafficStat();
            }
        }
    }


    /**
     * Called on the main thread about once a second with the id and a string such as "1.50KB/s".
     */
    public interface OnTrafficMonitorListener {
        void onTrafficStatistics(String id, String pretty);
    }

}
