/*
 * Tests Policy's decisions and storage. It covers the precedence of rules in maskReason, per-app
 * limits read through AppUsageStore from the shadowed UsageStatsManager, parse defaults and
 * effectiveLeftSec, and a save-then-load round trip. setUp fixes local time at noon, so event
 * times can be written as offsets from midnight, 12 hours back.
 */
package com.branenia.guard.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Arrays;

/** The rules that blocking rests on, and the policy's parsing and storage. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowUsageStatsManager usage;
    private long midnight;

    @Before public void setUp() {
        GuardTest.noonHere();
        midnight = System.currentTimeMillis() - 12 * 3600_000L;
        usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
    }

    @Test public void maskReasonOrderOfRules() {
        Policy p = new Policy();
        rule(p, "com.allow", 0, 0, 1440).forceAllow = true;
        rule(p, "com.blocked", 0, 0, 1440).blocked = true;
        rule(p, "com.ruled", 0, 0, 1440);
        rule(p, "com.night", 0, 1320, 420);
        p.blockApps.addAll(Arrays.asList("com.allow", "com.black", "com.ruled"));

        // forceAllow wins even though com.allow is also in blockApps.
        assertEquals("", p.maskReason("com.allow", 600));
        assertEquals("app", p.maskReason("com.blocked", 600));
        // The block list is matched ignoring case.
        assertEquals("app", p.maskReason("Com.Black", 600));
        // A plain per-app rule does not lift a blockApps entry.
        assertEquals("app", p.maskReason("com.ruled", 600));
        // 1320 to 420 wraps midnight: 1400 (23:20) and 100 (01:40) fall inside, and 600 (10:00)
        // falls outside.
        assertEquals("", p.maskReason("com.night", 1400));
        assertEquals("", p.maskReason("com.night", 100));
        assertEquals("period", p.maskReason("com.night", 600));

        // Limit mode allows 60 + 30 = 90 minutes, which is 5400 s; one second short of that gives
        // no mask.
        p.mode = "limit"; p.dailyQuotaMin = 60; p.grantedMin = 30; p.usedSec = 90 * 60 - 1;
        assertEquals("", p.maskReason("com.free", 600));
        // At exactly 5400 s the day's time is up.
        p.usedSec++;
        assertEquals("timeup", p.maskReason("com.free", 600));
        // forceAllow also exempts an app from the time-up mask.
        assertEquals("", p.maskReason("com.allow", 600));
        // With lockOnTimeup at 0, running out of time no longer masks.
        p.lockOnTimeup = 0;
        assertEquals("", p.maskReason("com.free", 600));
        p.periodStart = 480; p.periodEnd = 1200;
        // The global period is 08:00 to 20:00 (480 to 1200), and minute 1200 already counts as
        // outside, so the end is exclusive.
        assertEquals("period", p.maskReason("com.free", 1200));

        p.manualLock = true;
        // A manual lock outranks even forceAllow.
        assertEquals("manual", p.maskReason("com.allow", 600));
    }

    @Test public void perAppDailyLimitCountsTodaysForegroundTime() {
        Policy p = new Policy();
        // A limit of one minute, which is 60 s, usable all day.
        rule(p, "com.limit", 1, 0, 1440);
        // In front since before midnight until 00:00:30, then 29 s more; another app's time is not counted.
        usage.addEvent("com.limit", midnight + 30_000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        usage.addEvent("com.other", midnight + 40_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("com.limit", midnight + 60_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // 29 s more makes 59 s, still under 60, so no mask.
        usage.addEvent("com.limit", midnight + 89_000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        assertEquals("", p.maskReason("com.limit", 600));
        // Back in front a second ago and still there.
        usage.addEvent("com.limit", System.currentTimeMillis() - 1_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        assertEquals("timeup", p.maskReason("com.limit", 600));
        // A package with no events gives 0.
        assertEquals(0, AppUsageStore.todaySec("com.none"));
    }

    @Test public void parseDefaultsAndLeftSeconds() throws Exception {
        // null and empty JSON objects must give the same defaults.
        for (Policy p : new Policy[]{Policy.parse(null, null, null), Policy.parse(new JSONObject(), new JSONObject(), new JSONObject())}) {
            assertEquals("free", p.mode);
            // -1 means no day limit applies, as in free mode.
            assertEquals(-1, p.effectiveLeftSec());
            assertEquals("", p.maskReason("com.any", 0));
        }
        JSONObject pol = new JSONObject("{\"mode\":\"limit\",\"daily_quota_min\":60}");
        // (60 + 15) * 60 - 4000 = 500.
        assertEquals(500, Policy.parse(pol, null, new JSONObject("{\"used_sec\":4000,\"granted_min\":15}")).effectiveLeftSec());
        // 3600 - 9000 is negative and is clamped to 0.
        assertEquals(0, Policy.parse(pol, null, new JSONObject("{\"used_sec\":9000}")).effectiveLeftSec());
        // left_sec, when present, is used instead of the computed 3600 - 4000.
        assertEquals(120, Policy.parse(pol, null, new JSONObject("{\"used_sec\":4000,\"left_sec\":120}")).effectiveLeftSec());
    }

    @Test public void saveAndLoadRoundTrip() throws Exception {
        // Nothing has been saved yet, so load returns the defaults.
        assertEquals("free", Policy.load(app).mode);
        Policy p = Policy.parse(new JSONObject("{\"mode\":\"limit\",\"daily_quota_min\":90,\"period_start\":480,"
                        + "\"period_end\":1260,\"lock_on_timeup\":0,\"rest_remind_min\":45,\"notice_before_min\":5,"
                        + "\"block_apps\":[\"com.black\"],\"allow_apps\":[\"com.study\"]}"),
                new JSONObject("{\"com.game\":{\"daily_min\":30,\"period_start\":1080,\"period_end\":1200,\"force_allow\":1,\"blocked\":1}}"),
                new JSONObject("{\"used_sec\":100,\"left_sec\":50}"));
        p.manualLock = true;
        p.save(app);
        Policy q = Policy.load(app);
        assertEquals(Arrays.asList("limit", 90, 480, 1260, 0, true, 45, 5, p.blockApps, p.allowApps),
                Arrays.asList(q.mode, q.dailyQuotaMin, q.periodStart, q.periodEnd, q.lockOnTimeup, q.manualLock,
                        q.restRemindMin, q.noticeBeforeMin, q.blockApps, q.allowApps));
        // Per-app rules are keyed by package in the JSON object, and ruleOf finds them by that
        // package.
        Policy.AppRule r = q.ruleOf("com.game");
        assertEquals(Arrays.asList(30, 1080, 1200, true, true), Arrays.asList(r.dailyMin, r.periodStart, r.periodEnd, r.forceAllow, r.blocked));
        // The day's counters are not carried through save and load: usedSec and leftSec come back
        // as 0 and -1.
        assertTrue(q.usedSec == 0 && q.leftSec == -1);
    }

    private static Policy.AppRule rule(Policy p, String pkg, int dailyMin, int start, int end) {
        Policy.AppRule r = GuardTest.rule(pkg, dailyMin, start, end);
        p.appRules.add(r);
        return r;
    }
}
