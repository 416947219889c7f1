/*
 * Runs once when the process starts, before any activity, receiver or service. It gives Cfg and
 * AppUsageStore the application context, then on API 26 and later creates the two notification
 * channels: the reminder channel at default importance, and the guard's running-status channel at
 * low importance.
 */
package com.branenia.guard;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.branenia.guard.core.AppUsageStore;
import com.branenia.guard.core.GuardService;
import com.branenia.guard.data.Cfg;

/**
 * Process start: receivers and services may run before any activity, so the static stores get
 * their context here, and the notification channels exist before anything posts to them.
 */
public class App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Cfg.init(this);
        AppUsageStore.init(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // These channel ids must match the ids used when posting: "mm_remind" carries
            // reminders and the uninstall-protection notice, and GuardService.CHANNEL carries the
            // ongoing foreground notice.
            nm.createNotificationChannel(new NotificationChannel("mm_remind", "提醒", NotificationManager.IMPORTANCE_DEFAULT));
            nm.createNotificationChannel(new NotificationChannel(GuardService.CHANNEL, "守护运行状态", NotificationManager.IMPORTANCE_LOW));
        }
    }
}
