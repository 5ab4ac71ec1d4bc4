/*
 * Writes elapsed-time lines to the debug log. startTiming records the start and mark clocks and a
 * domain label. Each markTiming then logs the seconds since the previous mark and since the start,
 * and moves the mark forward. Call startTiming first, since both clocks are zero until then.
 * setEnabled(false) makes both methods return at once.
 */
package com.ixtaro.mapover.utils;

import android.util.Log;

/**
 * A timing utilities class for marking timing marks during performance runs.
 */
class PerformanceUtils {

    private static final String LOG_TAG = PerformanceUtils.class.getSimpleName();
    private long startTime;
    private long markTime;
    private String domain;
    private boolean enabled = true;

    // Add debug log timing entries
    public void startTiming(String domainLabel, String label)
    {
        if (!enabled) return;
        startTime = System.nanoTime();
        markTime = System.nanoTime();
        domain = domainLabel;
        Log.d(LOG_TAG, String.format("Timing - %s - start %s", domain, label));
    }

    public void markTiming(String label)
    {
        if (!enabled) return;
        long nanoSeconds = System.nanoTime();
        long marked = nanoSeconds - markTime;
        long total = nanoSeconds - startTime;
        // Nanoseconds divided by 1e9 give seconds, so 1500000000 ns logs as 1.500000.
        Log.d(LOG_TAG, String.format("Timing - %s - mark: %f, total: %f %s", domain, marked / 1e9, total / 1e9, label));
        markTime = nanoSeconds;
    }

    public void setEnabled(boolean val)
    {
        enabled = val;
    }
}
