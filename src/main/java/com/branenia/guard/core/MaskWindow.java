/*
 * Draws a full-screen overlay over other apps that shows a title and a description for why use is
 * blocked, and can also show a long toast carrying a parent's message. show, hide and toastMessage
 * do no view work themselves. Each one posts a task to a main-thread Handler, so every view and
 * WindowManager call runs on the UI thread in the order the calls were made. The overlay view is
 * built once and then reused. Its text is rebound only when the reason or app name changes, and it
 * is added only while it is detached.
 */
package com.branenia.guard.core;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MaskWindow {

    private final Context ctx;
    private final WindowManager wm;
    /**
     * Created on the first show and kept afterwards. A non-null parent is how show and hide tell
     * whether the overlay is currently attached.
     */
    private View view;
    private TextView titleView, descView;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The last values bound to the views, starting empty. They let show skip rebinding when the
     * same reason and app are shown again.
     */
    private String lastReason = "", lastApp = "";

    public MaskWindow(Context ctx) {
        // Keeps the application context, so views and toasts are not tied to the lifetime of the
        // caller's context.
        this.ctx = ctx.getApplicationContext();
        this.wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The synchronized block covers only the post. reason and appName must be non-null because
     * equals is called on them. If one is null, the task throws, the catch swallows it and nothing
     * is shown.
     */
    public synchronized void show(final String reason, final String appName) {
        ui.post(new Runnable() { @Override public void run() {
            try {
                if (view == null) view = build();
                // For example, show("period","X") twice binds only once, and a later
                // show("timeup","X") rebinds with the new text.
                if (!reason.equals(lastReason) || !appName.equals(lastApp)) {
                    lastReason = reason; lastApp = appName;
                    bind(buildText(reason, appName));
                }
                // Adding a view that is already attached throws, so this check keeps repeated show
                // calls harmless.
                if (view.getParent() == null) {
                    wm.addView(view, params());
                }
            } catch (Exception e) { /* 权限未授时静默 */ }
        }});
    }

    public synchronized void hide() {
        ui.post(new Runnable() { @Override public void run() {
            try {
                // Only detaches the view. The view and its text stay cached, so the next show
                // re-adds it without rebuilding.
                if (view != null && view.getParent() != null) wm.removeView(view);
            } catch (Exception ignored) {}
        }});
    }

    /** 给孩子显示家长留言 */
    public void toastMessage(final String msg) {
        ui.post(new Runnable() { @Override public void run() {
            // Runs on the main thread because Toast needs a Looper thread. The parent's text is
            // shown after a fixed prefix.
            try { Toast.makeText(ctx, "家长留言：" + msg, Toast.LENGTH_LONG).show(); } catch (Exception ignored) {}
        }});
    }

    private WindowManager.LayoutParams params() {
        // Overlay type for Android 8.0 and later, with the older system-alert type below that.
        // Both need the draw-over-other-apps permission.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // The window fills the screen, so it takes all touches inside its bounds. NOT_FOCUSABLE
        // keeps key input and the IME away from it.
        int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                type, flags, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.CENTER;
        // Forces portrait orientation while the mask is attached.
        lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        return lp;
    }

    private View build() {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#F20E1B2C"));
        root.setPadding(dp(32), dp(32), dp(32), dp(32));

        TextView icon = new TextView(ctx);
        icon.setText("🛡"); icon.setTextSize(52); icon.setGravity(Gravity.CENTER);
        root.addView(icon);

        titleView = new TextView(ctx);
        titleView.setTextColor(Color.WHITE); titleView.setTextSize(22); titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dp(18);
        root.addView(titleView, tlp);

        descView = new TextView(ctx);
        descView.setTextColor(Color.parseColor("#B9C6D8")); descView.setTextSize(14); descView.setGravity(Gravity.CENTER);
        descView.setLineSpacing(dp(6), 1.0f);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.topMargin = dp(14);
        root.addView(descView, dlp);
        return root;
    }

    private void bind(String[] t) {
        // t[0] is the title and t[1] is the description, as returned by buildText.
        if (titleView != null) titleView.setText(t[0]);
        if (descView != null) descView.setText(t[1]);
    }

    /** [0]=标题 [1]=描述 */
    private String[] buildText(String reason, String app) {
        // A null or empty app name is replaced with a generic label before it is put into the
        // messages.
        if (TextUtils.isEmpty(app)) app = "该应用";
        if (reason == null) reason = "";
        // The keys match those returned by Policy.maskReason. "manual" ignores the app name, while
        // "period", "timeup" and "app" embed it. Any other key, including "", gets the generic
        // text.
        switch (reason) {
            case "manual":  return new String[]{"设备已被家长锁定", "家长已暂时锁定这台设备。\n如果有正当理由，可以在铭眸里向家长发起申请。"};
            case "period":  return new String[]{app + " 不在可用时段", "家长给" + app + "设的可用时段还没到。\n先去做点别的吧。"};
            case "timeup":  return new String[]{app + " 今日时长已用完", "家长给" + app + "设的每日可用时间已经用完。\n明天再来，或向家长申请延长。"};
            case "app":     return new String[]{app + " 已被禁止使用", "家长把" + app + "列入了禁止清单。\n需要使用时，请向家长发起申请。"};
            default:        return new String[]{"设备受限", "家长设置了使用限制。"};
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest. With density 1.5, dp(18) = 27 + 0.5, truncated
     * to 27. With density 2.0, dp(32) = 64.
     */
    private int dp(int v) { return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f); }
}
