/*
 * Keeps two flags in the private preferences file "mm_cfg": whether the guide has been finished,
 * and whether device admin is currently revoked. init must run before any getter or setter.
 */
package com.branenia.guard.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept across restarts. App hands it its context at process start.
 */
public final class Cfg {
    private static SharedPreferences sp;

    private Cfg() {}

    public static void init(Context ctx) { sp = ctx.getApplicationContext().getSharedPreferences("mm_cfg", Context.MODE_PRIVATE); }

    /** true once the guide's checkup has been finished with 完成 */
    public static boolean guided() { return sp.getBoolean("guided", false); }
    /**
     * apply makes the new value readable at once and writes it to disk in the background.
     */
    public static void setGuided(boolean v) { sp.edit().putBoolean("guided", v).apply(); }

    /** true while the device admin (uninstall protection) has been revoked */
    public static boolean adminOff() { return sp.getBoolean("admin_off", false); }
    public static void setAdminOff(boolean v) { sp.edit().putBoolean("admin_off", v).apply(); }
}
