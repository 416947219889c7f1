/*
 * Pairs each permission the guard needs with a check and a way to grant it. The has methods and
 * ignoreBatteryOk read the current grant from system services. The open and request methods start
 * the system screen or request, and return at once without waiting for the user's choice.
 * missing() gathers the four non-admin checks into the labels the guide shows; device admin is
 * checked on its own by hasDeviceAdmin.
 */
package com.branenia.guard.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import com.branenia.guard.core.GuardAccessibilityService;
import com.branenia.guard.core.MmDeviceAdminReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads this package's permission state and opens the system screen that grants each one.
 */
public final class Perm {

    private Perm() {}

    public static boolean hasUsage(Context c) {
        AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts, so MODE_DEFAULT and MODE_IGNORED both read as not granted.
        return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), c.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** This app's own service is among the enabled ones, a ':'-separated list of component names. */
    public static boolean hasAccessibility(Context c) {
        String enabled = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting is null when no accessibility service has ever been enabled.
        if (enabled == null) return false;
        ComponentName me = new ComponentName(c, GuardAccessibilityService.class);
        TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter(':');
        sp.setString(enabled);
        // Entries are compared as parsed component names, so a short form such as "pkg/.Cls"
        // matches the full form too; the guide test puts this app's entry second in a list like
        // "com.other/.Reader:...".
        for (String s : sp) if (me.equals(ComponentName.unflattenFromString(s))) return true;
        return false;
    }

    /** Below API 23 the overlay and battery permissions are granted at install. */
    public static boolean hasOverlay(Context c) { return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(c); }

    public static boolean ignoreBatteryOk(Context c) {
        // Battery optimisation exemptions exist only from API 23; below that there is nothing to
        // grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    public static boolean hasDeviceAdmin(Context c) {
        DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isAdminActive(new ComponentName(c, MmDeviceAdminReceiver.class));
    }

    public static void openUsageSettings(Activity a) { a.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)); }

    public static void openAccessibilitySettings(Activity a) { a.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }

    /**
     * The package: URI opens the overlay screen for this app directly, not the list of all apps.
     */
    public static void openOverlaySettings(Activity a) { a.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkgUri(a))); }

    public static void requestIgnoreBattery(Activity a) { a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkgUri(a))); }

    public static void requestDeviceAdmin(Activity a, String explanation) {
        Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(a, MmDeviceAdminReceiver.class));
        // The system's activation screen shows this text next to its own description of the admin
        // rights.
        i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
        a.startActivity(i);
    }

    /**
     * The non-admin items still off, named as the guide's screens name them. A new list each call,
     * so the caller may add to it.
     */
    public static List<String> missing(Context c) {
        // Labels are added in the order of the guide's steps 1 to 4. The checkup adds 防卸载保护 after
        // these, as the guide test's expected "悬浮窗、防卸载保护" shows.
        List<String> m = new ArrayList<>();
        if (!hasUsage(c)) m.add("使用情况访问");
        if (!hasAccessibility(c)) m.add("应用使用检测");
        if (!hasOverlay(c)) m.add("悬浮窗");
        if (!ignoreBatteryOk(c)) m.add("电池优化白名单");
        return m;
    }

    private static Uri pkgUri(Context c) { return Uri.parse("package:" + c.getPackageName()); }
}
