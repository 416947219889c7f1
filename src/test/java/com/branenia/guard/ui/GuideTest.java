/*
 * Drives MainActivity and GuideActivity with permission states set on shadows, and finds on-screen
 * text by walking the view tree from the decor view. startApp launches MainActivity, checks the
 * guide intent it sends and the step it asks for, then builds GuideActivity from that same intent;
 * open builds the guide directly at a given step. grant and usage set each permission as a test
 * needs.
 */
package com.branenia.guard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenia.guard.core.GuardAccessibilityService;
import com.branenia.guard.core.GuardService;
import com.branenia.guard.core.MmDeviceAdminReceiver;
import com.branenia.guard.data.Cfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** The start (MainActivity) and the permission guide with its checkup. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, MmDeviceAdminReceiver.class);

    @Test public void startOpensIntroAndOffPermissionOpensItsSettings() {
        // Usage access is refused, so step 1 must show 待开启.
        usage(AppOpsManager.MODE_IGNORED);
        Activity guide = startApp(0);
        // Launching MainActivity starts the guard.
        assertEquals(GuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        click(guide, "我明白了，开始");
        find(guide, "① 使用情况访问"); find(guide, "待开启");
        click(guide, "去开启");
        // 去开启 on step 1 opens the usage access settings.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test public void allGrantedWalksToCheckupAndFinishOpensCheckupNextTime() {
        grant(true, true);
        Activity guide = startApp(0);
        click(guide, "我明白了，开始");
        // With everything granted, steps 1 to 5 each show 已开启, and the last 下一步 leads to the
        // checkup.
        for (int step = 1; step <= 5; step++) { find(guide, "已开启"); click(guide, "下一步"); }
        find(guide, "所有项目均已就绪");
        click(guide, "完成");
        // 完成 records the guide as finished and closes it, so the next launch opens the checkup at
        // step 6.
        assertTrue(Cfg.guided());
        assertTrue(guide.isFinishing());
        find(startApp(6), "⑥ 体检");
    }

    @Test public void checkupNamesWhatIsMissingAndAdminStepRequestsAdmin() {
        // Overlay and device admin are off, and everything else is on.
        grant(false, false);
        Activity guide = open(6);
        // The checkup lists the missing items in Perm.missing order, then device admin last.
        find(guide, "还有 2 项没有开启：悬浮窗、防卸载保护");
        guide = open(GuideActivity.STEP_ADMIN);
        click(guide, "去开启");
        Intent req = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, req.getAction());
        // The request names this app's own admin receiver.
        assertEquals(admin, req.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test public void stepOutsideOneToSixOpensIntro() {
        // 0, a negative step and a step above 6 all fall back to the intro.
        for (int step : new int[]{0, -1, 9}) find(open(step), "开始前");
    }

    /** Launches MainActivity and opens the guide it asks for, which must be at the given step. */
    private Activity startApp(int expectedStep) {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(expectedStep, i.getIntExtra(GuideActivity.EXTRA_STEP, -1));
        return Robolectric.buildActivity(GuideActivity.class, i).setup().get();
    }

    private Activity open(int step) {
        Intent i = new Intent(app, GuideActivity.class).putExtra(GuideActivity.EXTRA_STEP, step);
        return Robolectric.buildActivity(GuideActivity.class, i).setup().get();
    }

    private void grant(boolean overlay, boolean deviceAdmin) {
        usage(AppOpsManager.MODE_ALLOWED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Reader:" + new ComponentName(app, GuardAccessibilityService.class).flattenToString());
        ShadowSettings.setCanDrawOverlays(overlay);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        if (deviceAdmin) shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
    }

    private void usage(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private static void click(Activity a, String label) { find(a, label).performClick(); }

    /** The first text view on screen whose text contains s; fails when there is none. */
    private static TextView find(Activity a, String s) {
        // Searches depth first from the decor view and returns the first match in child order.
        TextView tv = find(a.getWindow().getDecorView(), s);
        if (tv == null) throw new AssertionError("not on screen: " + s);
        return tv;
    }

    private static TextView find(View v, String s) {
        // The match uses contains, not equals, so a fragment such as "已开启" finds a longer label.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView tv = find(((ViewGroup) v).getChildAt(i), s);
            if (tv != null) return tv;
        }
        return null;
    }
}
