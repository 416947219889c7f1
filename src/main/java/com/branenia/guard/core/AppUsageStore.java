/*
 * Adds up one app's foreground time since local midnight by walking the usage events from midnight
 * to now. init must run first, which App does, because todaySec reads the stored application
 * context. Every call queries the events again and caches nothing.
 */
package com.branenia.guard.core;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.Calendar;

/**
 * Today's foreground time per app, from Android's usage stats (the guide's usage access step).
 */
public final class AppUsageStore {
    private static Context ctx;

    private AppUsageStore() {}

    public static void init(Context c) { ctx = c.getApplicationContext(); }

    /**
     * Seconds that pkg has been in the foreground since local midnight, 0 with no usage or no
     * access. The package is matched case-insensitively, as Policy passes it lowercased.
     */
    public static long todaySec(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
        Calendar c = Calendar.getInstance();
        // Midnight of the current day in the default time zone; the tests rely on this when they
        // move the zone so that local time is noon.
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        long midnight = c.getTimeInMillis(), now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(midnight, now);
        if (events == null) return 0;
        UsageEvents.Event e = new UsageEvents.Event();
        // ms sums closed foreground intervals, and since holds the start of an open one, -1 when
        // none is open.
        long ms = 0, since = -1;
        while (events.hasNextEvent()) {
            events.getNextEvent(e);
            if (!e.getPackageName().equalsIgnoreCase(pkg)) continue;
            if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // A repeated foreground with no background in between keeps the first start, so
                // the same interval is never counted twice.
                if (since < 0) since = e.getTimeStamp();
            } else if (e.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                // A first move to background without a start was in front since before midnight.
                ms += e.getTimeStamp() - (since < 0 ? midnight : since);
                since = -1;
            }
        }
        // The app is still in front: the open interval runs up to now. For example, in front from
        // 01:00 to 01:30 and again from 11:59:59 gives 1800 s plus 1 s.
        if (since >= 0) ms += now - since;
        // Integer division drops the partial second, so 89 999 ms gives 89.
        return ms / 1000;
    }
}
