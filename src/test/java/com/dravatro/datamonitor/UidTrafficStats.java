/*
 * Replaces TrafficStats' per-uid receive and send counters with values a test sets, for the tests'
 * apps. Totals still come from ShadowTrafficStats. A uid with no set value reports 0.
 */
package com.dravatro.datamonitor;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.HashMap;
import java.util.Map;

/** TrafficStats with per-uid byte counters that a test sets; uids it did not set have used nothing. */
@Implements(TrafficStats.class)
public class UidTrafficStats extends ShadowTrafficStats {

    /**
     * Maps a uid to its {received, sent} byte counts; a new value replaces the old one.
     */
    private static final Map<Integer, long[]> UID_BYTES = new HashMap<>();

    public static void setUidBytes(int uid, long received, long sent) {
        UID_BYTES.put(uid, new long[]{received, sent});
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return UID_BYTES.containsKey(uid) ? UID_BYTES.get(uid)[0] : 0;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return UID_BYTES.containsKey(uid) ? UID_BYTES.get(uid)[1] : 0;
    }

    @Resetter
    public static void reset() {
        // Clearing both the per-uid and the total counters keeps one test's traffic out of the
        // next.
        UID_BYTES.clear();
        ShadowTrafficStats.restoreDefaults();
    }
}
