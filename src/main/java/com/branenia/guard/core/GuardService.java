/*
 * Runs the blocking side of the app. start() launches it as a foreground service, and
 * onStartCommand reloads the saved Policy and re-posts the uninstall-protection notice when Cfg
 * records admin as off. Every app switch reported through the static onAppSwitched reaches
 * check(), which asks the policy for a mask reason at the current minute of day, then shows or
 * hides MaskWindow. The static running field links the accessibility service to the live instance.
 * Every start() call runs onStartCommand again, so calling start() is how a newly saved policy
 * takes effect.
 */
package com.branenia.guard.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.branenia.guard.R;
import com.branenia.guard.data.Cfg;
import com.branenia.guard.ui.GuideActivity;

import java.util.Calendar;

/**
 * 守护服务：常驻前台，读取落盘策略，对孩子切换到的每个应用判断是否遮罩。
 */
public class GuardService extends Service {

    public static final String CHANNEL = "mm_guard";
    /** ReminderWindow's notification uses 1002. */
    private static final int FG_ID = 1001, ADMIN_OFF_ID = 1003;

    /** The running guard, handed each app switch by the accessibility service. */
    private static GuardService running;
    /**
     * Holds new Policy() defaults until the first start command loads the saved policy, so
     * switches before then are judged by those defaults.
     */
    private Policy policy = new Policy();
    private MaskWindow mask;

    /** Starts the guard, or makes a running one reload its state. */
    public static void start(Context ctx) {
        Intent i = new Intent(ctx, GuardService.class);
        // From API 26, a service started this way must call startForeground soon after, which
        // onStartCommand does on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i); else ctx.startService(i);
    }

    /** 防卸载被撤销：提醒通知，点开回到引导的防卸载一步 */
    public static void notifyAdminOff(Context ctx) {
        Intent i = new Intent(ctx, GuideActivity.class).putExtra(GuideActivity.EXTRA_STEP, GuideActivity.STEP_ADMIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using ADMIN_OFF_ID as the request code together with FLAG_UPDATE_CURRENT keeps one
        // pending intent for this notice, updated in place instead of duplicated.
        PendingIntent pend = PendingIntent.getActivity(ctx, ADMIN_OFF_ID, i,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        // The id is fixed, so posting again replaces an earlier notice rather than stacking a
        // second one.
        notifications(ctx).notify(ADMIN_OFF_ID, new NotificationCompat.Builder(ctx, "mm_remind")
                .setContentTitle("防卸载保护已被撤销")
                .setContentText("孩子现在可以直接卸载铭眸守护，点此重新开启。")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pend)
                .build());
    }

    public static void clearAdminOffNotice(Context ctx) { notifications(ctx).cancel(ADMIN_OFF_ID); }

    /** Called for each window-state change; a null package is treated like any other. */
    static void onAppSwitched(String pkg) {
        GuardService s = running;
        if (s != null) s.check(pkg);
    }

    @Override public void onCreate() {
        super.onCreate();
        mask = new MaskWindow(this);
        // running is set only after the mask exists, so onAppSwitched never reaches an instance
        // without one.
        running = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only from API 26 is the service promoted; below that it runs as an ordinary started
            // service.
            startForeground(FG_ID, new NotificationCompat.Builder(this, CHANNEL)
                    .setContentTitle("铭眸守护运行中")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .build());
        }
        // The policy is reloaded on every start command, so a policy saved after the service
        // started applies from the next start() call.
        policy = Policy.load(this);
        // The recorded state wins over a notice that was swiped away or lost with the process.
        if (Cfg.adminOff()) notifyAdminOff(this);
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // The field is cleared only if it still points here, so a newer instance that has
        // registered since is kept.
        if (running == this) running = null;
        // Removes any mask still on screen, so it does not outlive the service.
        mask.hide();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void check(String pkg) {
        Calendar now = Calendar.getInstance();
        // Minute of day, from 0 to 1439, on the scale the policy's periods use: 13:05 gives 13 *
        // 60 + 5 = 785.
        String reason = policy.maskReason(pkg, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
        // An empty reason means no rule applies, so any mask is taken down; otherwise the reason
        // and the app's label go to the mask.
        if (reason.isEmpty()) mask.hide(); else mask.show(reason, label(pkg));
    }

    /** The app's label, or "" (MaskWindow's generic name) when the package can't be read. */
    private String label(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            // Any exception falls through to "", for example a package that is not installed.
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) { return ""; }
    }

    private static NotificationManager notifications(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
