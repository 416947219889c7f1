/*
 * Shows a parent's reminder in two ways. It posts a notification and shows a small centered
 * overlay card that hides itself after AUTO_HIDE_MS. show posts the notification right away on the
 * calling thread and then posts the overlay work to the main-thread Handler. The card view is
 * built once and reused, and its text changes only when the title or description differs. Each
 * show reschedules one shared autoHide Runnable, so the latest show sets the deadline. hide
 * cancels that timer and detaches the card.
 */
package com.branenia.guard.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.branenia.guard.R;
import com.branenia.guard.ui.MainActivity;

/**
 * 非阻塞提示：家长的远程提醒。
 * 悬浮窗 + 通知 双通道：
 *   1) 悬浮窗：居中小卡片提示，到时自动收起；
 *   2) 通知：兜底通道，悬浮窗被拒时孩子也能看到。
 */
public class ReminderWindow {

    /**
     * 20000 ms, which is 20 seconds.
     */
    private static final long AUTO_HIDE_MS = 20000;  // 悬浮窗停留时长
    /**
     * A fixed id, so each new reminder replaces the previous notification instead of stacking.
     */
    private static final int NOTIF_ID = 1002;

    private final Context ctx;
    private final WindowManager wm;
    private View view;
    private TextView titleView, descView;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private String lastTitle = "", lastDesc = "";
    /**
     * A single instance, so removeCallbacks can find and cancel the pending hide.
     */
    private final Runnable autoHide = new Runnable() { @Override public void run() { hide(); } };

    public ReminderWindow(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    }

    /** 悬浮窗 + 通知 双通道 */
    public synchronized void show(final String title, final String desc) {
        // Posted before the overlay, so the notification still appears if adding the overlay
        // fails.
        notifyCompat(title, desc);   // 先走通知（保证一定有可见记录）
        ui.post(new Runnable() { @Override public void run() {
            try {
                if (view == null) view = build();
                // title and desc must be non-null because equals is called on them. An exception
                // here only affects the overlay.
                if (!title.equals(lastTitle) || !desc.equals(lastDesc)) {
                    lastTitle = title; lastDesc = desc;
                    if (titleView != null) titleView.setText(title);
                    if (descView != null) descView.setText(desc);
                }
                if (view.getParent() == null) {
                    wm.addView(view, params());
                }
                // 到时自动收起，不长久遮挡
                ui.removeCallbacks(autoHide);
                ui.postDelayed(autoHide, AUTO_HIDE_MS);
            } catch (Exception ignored) {}   // 悬浮窗被拒不影响通知那一路
        }});
    }

    public synchronized void hide() {
        ui.post(new Runnable() { @Override public void run() {
            try {
                // Cancels any pending auto-hide. The view stays cached for the next show.
                ui.removeCallbacks(autoHide);
                if (view != null && view.getParent() != null) wm.removeView(view);
            } catch (Exception ignored) {}
        }});
    }

    /** 用通知做兜底可见通道 */
    private void notifyCompat(String title, String desc) {
        try {
            Intent i = new Intent(ctx, MainActivity.class);
            // FLAG_IMMUTABLE exists from API 23. Apps targeting Android 12 and later must set a
            // mutability flag on a PendingIntent.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent pend = PendingIntent.getActivity(ctx, 0, i, flags);
            // On Android 8.0 and later a notification appears only if a channel with this id
            // exists.
            Notification n = new NotificationCompat.Builder(ctx, "mm_remind")
                    .setContentTitle(title)
                    .setContentText(desc)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(desc))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pend)
                    .build();
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, n);
        } catch (Exception ignored) {}
    }

    private WindowManager.LayoutParams params() {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // The card wraps its content, unlike the full-screen mask. FLAG_NOT_TOUCH_MODAL lets
        // touches outside the card reach the apps below.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                type, flags, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.CENTER;
        return lp;
    }

    private View build() {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(26), dp(22), dp(26), dp(22));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#F2101A2B"));
        // A rounded card with an 18dp corner radius, drawn by a GradientDrawable.
        bg.setCornerRadius(dp(18));
        root.setBackground(bg);

        TextView icon = new TextView(ctx); icon.setText("🌿"); icon.setTextSize(40); icon.setGravity(Gravity.CENTER);
        root.addView(icon);

        titleView = new TextView(ctx);
        titleView.setTextColor(Color.WHITE); titleView.setTextSize(19); titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); tlp.topMargin = dp(10);
        root.addView(titleView, tlp);

        descView = new TextView(ctx);
        descView.setTextColor(Color.parseColor("#C3D0E1")); descView.setTextSize(13.5f); descView.setGravity(Gravity.CENTER);
        descView.setLineSpacing(dp(5), 1.0f);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); dlp.topMargin = dp(8);
        root.addView(descView, dlp);
        return root;
    }

    /**
     * The same dp-to-pixel rounding as MaskWindow. With density 2.0, dp(26) gives 52.
     */
    private int dp(int v) { return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f); }
}
