package com.velravik.video.controller;

import java.util.LinkedList;

/**
 * Function: 统计最近一个时间单位内的流量
 */
public class TrafficMonitor {

    public enum Unit {
        /**
         * Length of each unit in milliseconds.
         */
        SECOND(1000L), MINUTE(60 * 1000L), HOUR(60 * 60 * 1000L), DAY(24 * 60 * 60 * 1000L);

        private final long mMillis;

        Unit(long millis) {
            mMillis = millis;
        }
    }

    /**
     * Samples that fall in the same hundredth of a unit are added up, so a monitor keeps about a
     * hundred entries whatever the frame rate.
     */
    private static final int SLOTS = 100;

    private final Unit mUnit;
    // {millisecond of the first sample in the slot, bytes}
    private final LinkedList<long[]> mStats = new LinkedList<>();

    private TrafficMonitor(Unit unit) {
        mUnit = unit;
    }

    /**
     * A new monitor over one unit of time for the stream id.
     */
    public static TrafficMonitor get(String id, Unit unit) {
        // Each call makes a separate monitor; calls share nothing, so keep the instance.
        return new TrafficMonitor(unit);
    }

    public synchronized void addTrafficStat(long millisecond, long bytes) {
        // Slot length in ms: SECOND gives 10, MINUTE 600.
        long slot = mUnit.mMillis / SLOTS;
        long[] last = mStats.peekLast();
        // Only the newest entry can be merged into, so samples should come in time order; an
        // earlier sample opens a new entry.
        if (last != null && last[0] / slot == millisecond / slot) {
            last[1] += bytes;
        } else {
            mStats.addLast(new long[]{millisecond, bytes});
        }
        // Drops entries one unit or more older than this sample. For SECOND with a sample at 5000,
        // entries at 4000 or earlier go. With samples in order the entry just added or updated
        // stays, so the list is not empty here.
        while (mStats.peekFirst()[0] <= millisecond - mUnit.mMillis) {
            mStats.removeFirst();
        }
    }

    public synchronized void cleanTrafficStat() {
        mStats.clear();
    }

    /**
     * Bytes counted over the last unit of time, up to now.
     */
    public long getTrafficStat() {
        // Counts entries whose first sample is strictly later than now minus one unit.
        return sumSince(System.currentTimeMillis() - mUnit.mMillis);
    }

    /**
     * Bytes counted since the current unit began on the clock (this second, this minute...).
     */
    public long getTrafficStatNow() {
        long now = System.currentTimeMillis();
        // One less than the start of the unit, because sumSince counts strictly later entries. For
        // SECOND at 12345 ms this gives 11999. Units line up with epoch milliseconds, so DAY
        // starts at UTC midnight.
        return sumSince(now - now % mUnit.mMillis - 1);
    }

    private synchronized long sumSince(long after) {
        long sum = 0;
        for (long[] stat : mStats) {
            if (stat[0] > after) {
                sum += stat[1];
            }
        }
        return sum;
    }
}
