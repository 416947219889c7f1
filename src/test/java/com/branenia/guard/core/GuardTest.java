/*
 * Exercises the blocking path end to end. A Policy is saved, the guard is started through
 * GuardService.start, and switchTo feeds a window-state event into a real
 * GuardAccessibilityService, runs the main looper, and reads the mask's title from the views
 * attached to the window manager. setUp fixes local time at noon and installs fake packages
 * labelled with their last name segment, so titles read like "black 已被禁止使用". PolicyTest reuses
 * noonHere and rule.
 */
package com.branenia.guard.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Blocking: the accessibility service hands each app switch to the guard, which masks by the saved policy. */
@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GuardAccessibilityService switches;

    @Before public void setUp() {
        noonHere();
        for (String pkg : new String[]{"com.game.black", "com.game.limit", "com.game.night", "com.free"}) install(pkg);
        switches = Robolectric.setupService(GuardAccessibilityService.class);
    }

    @Test public void switchingAppsShowsAndHidesTheMask() {
        Policy p = new Policy();
        p.blockApps.add("com.game.black");
        // 30 minutes a day, usable all day: the period 0 to 1440 spans the whole day.
        p.appRules.add(rule("com.game.limit", 30, 0, 1440));
        // Usable from 22:00 (1320) across midnight to 07:00 (420), so noon, which is 720, falls
        // outside.
        p.appRules.add(rule("com.game.night", 0, 1320, 420));
        p.save(app);
        // Local time is noon, so midnight is exactly 12 hours back.
        long midnight = System.currentTimeMillis() - 12 * 3600_000L;
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // In front from 01:00 to 01:30: todaySec gives 1800 s, exactly the 30 minutes allowed,
        // which is already enough for a mask.
        shadowOf(usm).addEvent("com.game.limit", midnight + 3600_000L, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usm).addEvent("com.game.limit", midnight + 5400_000L, UsageEvents.Event.MOVE_TO_BACKGROUND);
        // The guard starts after the policy is saved, so its first start command loads it.
        startGuard();

        assertEquals("black 已被禁止使用", switchTo("com.game.black"));
        assertEquals("limit 今日时长已用完", switchTo("com.game.limit"));
        assertEquals("night 不在可用时段", switchTo("com.game.night"));
        // com.free has no rule, so the mask is hidden and no view stays attached.
        assertEquals(null, switchTo("com.free"));
    }

    @Test public void manualLockMasksEveryApp() {
        Policy p = new Policy();
        p.manualLock = true;
        p.save(app);
        startGuard();
        assertEquals("设备已被家长锁定", switchTo("com.free"));
        // While locked, a null or empty package is masked like any other.
        assertEquals("设备已被家长锁定", switchTo(null));
        assertEquals("设备已被家长锁定", switchTo(""));
    }

    @Test public void policyFromServerAppliesAfterRestart() throws Exception {
        ServiceController<GuardService> guard = startGuard();
        assertEquals(null, switchTo("com.game.black"));
        // The server writes the package in mixed case, yet it still blocks the lowercase package
        // once parsed.
        Policy.parse(new JSONObject("{\"mode\":\"free\",\"block_apps\":[\"COM.Game.Black\"]}"), null, null).save(app);
        // A second start command reloads the saved policy into the running instance; until then
        // the old policy stays in force.
        guard.startCommand(0, 2);
        assertEquals("black 已被禁止使用", switchTo("com.game.black"));
    }

    /** Local time is noon, so the test does not depend on the hour it runs at. */
    static void noonHere() {
        long now = System.currentTimeMillis();
        // The offset is 12 h minus the time past UTC midnight, so local time is always noon. For
        // example, 03:00 UTC gives +9 h and 20:00 UTC gives -8 h. The offset is always under a day
        // in either direction, so it fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600_000L - now % 86400_000L), "noon"));
    }

    static Policy.AppRule rule(String pkg, int dailyMin, int start, int end) {
        Policy.AppRule r = new Policy.AppRule();
        r.pkg = pkg; r.dailyMin = dailyMin; r.periodStart = start; r.periodEnd = end;
        return r;
    }

    private void install(String pkg) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    private ServiceController<GuardService> startGuard() {
        GuardService.start(app);
        // The service is built from the intent that start() actually sent, which also checks that
        // start() targets GuardService.
        return Robolectric.buildService(GuardService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Switches to pkg and returns the mask's title, or null when no mask is attached. */
    private String switchTo(String pkg) {
        AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        switches.onAccessibilityEvent(e);
        // Runs work posted to the main thread, such as adding or removing the mask view.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        if (views.isEmpty()) return null;
        // At most one view may be attached: a new reason replaces the mask instead of adding a
        // second one.
        assertEquals(1, views.size());
        // The title is expected as the second child of the mask's root layout.
        View title = ((ViewGroup) views.get(0)).getChildAt(1);
        assertTrue(title instanceof TextView);
        return ((TextView) title).getText().toString();
    }
}
