/*
 * Guides the user through seven full-screen steps that explain and request system permissions,
 * ending with a check that lists whatever is still off. The `step` field picks the screen, and
 * `render` rebuilds everything inside `root` from scratch. A redraw happens only when a signature
 * built from `step` and the current permission flags changes. While the activity is resumed, a 900
 * ms main-thread poll calls `render`, so a permission granted in system settings shows up here
 * without any user action. Buttons change `step` and then call `render` directly; the finish
 * button records the guided flag and closes the activity.
 */
package com.branenia.guard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.branenia.guard.R;
import com.branenia.guard.data.Cfg;
import com.branenia.guard.util.Perm;

import java.util.List;

/**
 * 引导 & 体检：拆成 7 屏，顶部步骤点，每屏说明权限用途，并附按品牌找开关的帮助。
 * step：0 介绍 1 使用情况访问 2 无障碍 3 悬浮窗 4 电池白名单 5 防卸载 6 体检。
 */
public class GuideActivity extends Activity {
    /**
     * Optional int extra naming the screen to open on; only values 1 to 6 are accepted, and
     * anything else leaves the guide on the intro screen.
     */
    public static final String EXTRA_STEP = "step";
    public static final int STEP_ADMIN = 5;
    /**
     * Bounds both the number of progress dots and the range accepted from `EXTRA_STEP`.
     */
    private static final int STEP_COUNT = 7;
    /**
     * Current screen index; in `render`'s switch, any value other than 0 to 5 falls through to the
     * checkup screen.
     */
    private int step = 0;
    /**
     * Signature of the state last drawn; starting at null guarantees the first `render` builds the
     * screen.
     */
    private String lastSig = null;
    private LinearLayout root;
    /**
     * Bound to the main looper, so the polling runnable touches views on the UI thread.
     */
    private final Handler tick = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        buildUi();
        // The step is applied after the view is built but before any content exists; the first
        // real draw happens in `onResume`.
        if (getIntent() != null) { int es = getIntent().getIntExtra(EXTRA_STEP, 0); if (es > 0 && es < STEP_COUNT) step = es; }
    }
    @Override protected void onResume() {
        super.onResume(); render();
        // Clears pending callbacks first so that repeated resumes never leave two polling loops
        // running at once.
        tick.removeCallbacksAndMessages(null);
        // 定时刷新，用户从系统设置返回后自动反映权限状态
        tick.postDelayed(new Runnable() { public void run() { render(); tick.postDelayed(this, 900); } }, 900);
    }
    /**
     * Stopping the poll here means no rebuilds run while the activity is not in the foreground.
     */
    @Override protected void onPause() { super.onPause(); tick.removeCallbacksAndMessages(null); }

    private void buildUi() {
        // The scroll view wraps `root` so that long explanatory text and help buttons can scroll
        // on small screens.
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(getResources().getColor(R.color.mm_bg));
        // `root` is the single container every screen helper appends into; `render` empties it
        // before each rebuild.
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(38), dp(24), dp(30));
        sv.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(sv);
    }

    private void render() {
        String sig = renderSig();
        // 状态未变化时不重建界面
        if (sig.equals(lastSig) && root.getChildCount() > 0) return;
        // The signature is stored before drawing, so the next poll with unchanged permissions
        // returns early.
        lastSig = sig; root.removeAllViews();
        // 进度点
        LinearLayout dots = new LinearLayout(this); dots.setOrientation(LinearLayout.HORIZONTAL); dots.setGravity(Gravity.CENTER);
        for (int i = 0; i < STEP_COUNT; i++) {
            // The current step's dot is 20dp wide and the others are 7dp; for example, at step 2
            // the third dot is wide.
            View d = new View(this); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(i == step ? dp(20) : dp(7), dp(7));
            lp.setMargins(dp(3), 0, dp(3), 0); d.setLayoutParams(lp);
            // Dots up to and including the current step are blue and later ones are grey; at step
            // 2, dots 0, 1 and 2 are blue.
            d.setBackgroundColor(i <= step ? getResources().getColor(R.color.mm_blue) : 0xFFD3DBE6);
            dots.addView(d);
        }
        LinearLayout.LayoutParams plp = lp(); plp.bottomMargin = dp(22); root.addView(dots, plp);
        // Each screen helper appends its views below the dots in call order: title, state, body,
        // then buttons.
        switch (step) {
            case 0: screenIntro(); break;
            case 1: screenUsage(); break;
            case 2: screenAccessibility(); break;
            case 3: screenOverlay(); break;
            case 4: screenBattery(); break;
            case STEP_ADMIN: screenAdmin(); break;
            default: screenCheckup(); break;
        }
    }

    private String renderSig() {
        // Joins the step and six 0/1 flags with bars, e.g. "3|1|1|0|0|0|0" at step 3 with only the
        // first two permissions granted. Any grant, revoke or step change yields a different
        // string and so a rebuild.
        return step + "|" + (Perm.hasUsage(this)?1:0) + "|" + (Perm.hasAccessibility(this)?1:0) + "|" + (Perm.hasOverlay(this)?1:0)
                + "|" + (Perm.ignoreBatteryOk(this)?1:0) + "|" + (Perm.hasDeviceAdmin(this)?1:0) + "|" + (Cfg.guided()?1:0);
    }

    // ===== 屏内容 =====
    private void screenIntro() {
        title("开始前，先花 30 秒了解");
        body("铭眸需要向你申请几项系统权限，才能完成家长设定的守护。\n\n" +
             "每一项都会在这几屏里单独说明用途，并且需要你亲手在系统设置里开启 —— 这不是铭眸偷懒，而是 Android 出于安全考虑，不允许应用自己给自己开这类权限。\n\n" +
             "铭眸不会采集任何输入内容、聊天记录、相册或位置信息。");
        // Setting `step` before calling `render` changes the signature, so the early return in
        // `render` cannot skip this redraw.
        primary("我明白了，开始", new Runnable() { public void run() { step = 1; render(); } });
    }

    private void screenUsage() {
        boolean ok = Perm.hasUsage(this);
        title("① 使用情况访问"); state(ok);
        body("用途：统计每个应用今天用了多久。\n\n" +
             "这是 Android 自带的「数字健康」数据源，铭眸只读取「应用包名 + 使用时长」，读不到任何界面内容。\n\n" +
             "开启方式：在打开的页面里找到「铭眸守护」，打开开关。");
        // While the permission is off, the primary button only opens settings and leaves `step`
        // unchanged. Once the poll sees the grant, this screen is redrawn with a "next" button
        // instead.
        if (!ok) {
            primary("去开启", new Runnable() { public void run() { Perm.openUsageSettings(GuideActivity.this); } });
            // The secondary button opens a dialog with brand-specific paths; it does not change
            // state.
            secondary("还是打不开？看帮助", new Runnable() { public void run() { help("不同品牌位置不同：\n" +
                "· 原生 / 一加：设置 → 应用 → 特殊应用权限 → 使用情况访问\n" +
                "· 小米 / Redmi：设置 → 应用设置 → 应用权限 → 权限 → 使用情况访问\n" +
                "· 华为 / 荣耀：设置 → 隐私 → 更多隐私设置 → 使用情况访问\n" +
                "· OPPO / 一加：设置 → 应用管理 → 特殊应用权限 → 使用情况访问\n" +
                "· vivo / iQOO：设置 → 更多设置 → 权限管理 → 使用情况访问"); } });
        } else primary("下一步", new Runnable() { public void run() { step = 2; render(); } });
    }

    private void screenAccessibility() {
        boolean ok = Perm.hasAccessibility(this);
        title("② 应用使用检测"); state(ok);
        body("用途：知道孩子此刻正在打开哪个应用，这样才能在规则触发时立刻提醒或拦截。\n\n" +
             "这一项在系统里叫「无障碍服务」。铭眸只监听「窗口切换」这一个事件，并且明确关闭了「读取界面内容」的能力 —— 也就是说，它知道你在用微信，但看不到你发了什么。\n\n" +
             "开启方式：在打开页面的「已下载的服务」里找到「铭眸守护」，打开开关并确认。");
        if (!ok) {
            primary("去开启", new Runnable() { public void run() { Perm.openAccessibilitySettings(GuideActivity.this); } });
            secondary("找不到开关？看帮助", new Runnable() { public void run() { help("如果列表里找不到铭眸守护：\n" +
                "· 先在无障碍页面右上角/搜索框里搜「铭眸」\n" +
                "· 小米需先关闭「无障碍快捷方式」旁的折叠项，服务在「已下载的应用」里\n" +
                "· 华为在「无障碍 → 已安装的服务」\n" +
                "· 部分 ROM 会弹二次确认，务必点「允许」\n\n" +
                "如果开启后立刻被系统关掉：多为省电策略导致，先完成第 4 步的电池白名单。"); } });
        } else primary("下一步", new Runnable() { public void run() { step = 3; render(); } });
    }

    private void screenOverlay() {
        boolean ok = Perm.hasOverlay(this);
        title("③ 悬浮窗"); state(ok);
        body("用途：当规则触发时，用一个覆盖全屏的提示层盖住当前应用 —— 也就是孩子看到的「这个应用现在不能用」那个界面。\n\n" +
             "说明：悬浮窗只能「挡」不能「杀」。被拦下的应用进程还在后台运行，但孩子无法继续操作它。这是 Android 上不 root 能做的最强拦截方式。");
        if (!ok) {
            primary("去开启", new Runnable() { public void run() { Perm.openOverlaySettings(GuideActivity.this); } });
            secondary("看不到这个开关？", new Runnable() { public void run() { help("悬浮窗通常在：\n" +
                "· 设置 → 应用 → 特殊应用权限 → 显示在其他应用上层\n" +
                "· 或 设置 → 应用管理 → 铭眸守护 → 权限 → 显示在其他应用上层\n\n" +
                "若系统直接跳过该页面，说明本机已默认允许，属正常。"); } });
        } else primary("下一步", new Runnable() { public void run() { step = 4; render(); } });
    }

    private void screenBattery() {
        boolean ok = Perm.ignoreBatteryOk(this);
        title("④ 电池优化白名单"); state(ok);
        body("用途：让系统不要因为「省电」把守护进程冻结掉。\n\n" +
             "这一步最容易被忽略，却是「守护莫名其妙失效」的头号原因 —— 不开白名单，锁屏一段时间后系统就会把铭眸休眠，孩子那段时间的使用就统计不到了。");
        if (!ok) {
            // The button only sends the whitelist request; the screen updates later through
            // polling.
            primary("加入白名单", new Runnable() { public void run() { Perm.requestIgnoreBattery(GuideActivity.this); } });
            secondary("还有自启动要开", new Runnable() { public void run() { help("部分品牌还需额外开「自启动」和「后台运行」，否则重启后不会自动恢复：\n" +
                "· 小米：设置 → 应用设置 → 应用管理 → 铭眸守护 → 自启动 + 省电策略「无限制」\n" +
                "· 华为：设置 → 应用 → 应用启动管理 → 铭眸守护 → 手动管理（三项全开）\n" +
                "· OPPO / vivo：设置 → 电池 → 后台耗电管理 → 允许后台运行\n" +
                "· 三星：设置 → 电池 → 后台使用限制 → 添加铭眸守护到「从不休眠」"); } });
        } else primary("下一步", new Runnable() { public void run() { step = STEP_ADMIN; render(); } });
    }

    private void screenAdmin() {
        boolean ok = Perm.hasDeviceAdmin(this);
        title("⑤ 防卸载保护"); state(ok);
        body("用途：让铭眸守护在卸载前必须先撤销一项系统授权，孩子就没法「顺手卸掉」了。\n\n" +
             "先把话说清楚，能做什么、做不到什么：\n" +
             "· 能做到：卸载时必须先进系统设置、找到设备管理器、手动撤销授权。这一步拦不住所有孩子，但足以把「随手一删」变成「得先跟家长说一声」。\n" +
             "· 做不到：Android 不允许任何应用阻止撤销授权。知道去哪关的孩子仍然能关掉它 —— 关掉的那一刻，家长的手机就会收到提醒。\n\n" +
             "铭眸只申请了「禁止卸载」这一项能力，不申请锁屏、清除数据、恢复出厂等任何其它权限。");
        // This is the only permission screen that can be skipped: the secondary button jumps
        // straight to the checkup.
        if (!ok) {
            primary("去开启", new Runnable() { public void run() { Perm.requestDeviceAdmin(GuideActivity.this, "开启后，卸载铭眸守护前必须先撤销这项授权，给孩子多一道「得跟家长说一声」的门槛。"); } });
            secondary("暂时不开启", new Runnable() { public void run() { step = 6; render(); } });
        } else primary("下一步", new Runnable() { public void run() { step = 6; render(); } });
    }

    private void screenCheckup() {
        title("⑥ 体检");
        // The admin item is appended to the list returned by `Perm.missing`, so this relies on
        // that list accepting `add`.
        List<String> miss = Perm.missing(this);
        if (!Perm.hasDeviceAdmin(this)) miss.add("防卸载保护");
        // An empty list means every item checked here is on; that single value drives both the
        // state line and which branch is built.
        boolean ok = miss.isEmpty(); state(ok);
        if (ok) {
            body("所有项目均已就绪，铭眸守护已经开始工作。\n\n" +
                 "接下来保持这个界面开着就行，可以按返回键退出 —— 守护在后台运行，不会因为你退出界面而停止。\n\n" +
                 "如果家长那边还没点「同意绑定」，需要等家长确认后管控规则才会生效。");
            primary("完成", new Runnable() { public void run() {
                // Setting the guided flag also changes the signature's last field, but `finish`
                // follows right away.
                Cfg.setGuided(true); Toast.makeText(GuideActivity.this, "铭眸守护已就绪", Toast.LENGTH_SHORT).show(); finish(); } });
        } else {
            // With two items missing, this reads "还有 2 项没有开启：" followed by both names joined with
            // "、".
            body("还有 " + miss.size() + " 项没有开启：" + TextUtils.join("、", miss) + "\n\n点下面的按钮回到对应步骤继续。");
            // Returns to step 1 whatever is missing; screens whose permission is already on just
            // show "next".
            primary("返回继续设置", new Runnable() { public void run() { step = 1; render(); } });
            // Closes without setting the guided flag, so that flag stays false after a skip.
            secondary("暂时跳过（守护会受限）", new Runnable() { public void run() { finish(); } });
        }
    }

    // ===== UI 小件 =====
    private void title(String t) { TextView tv = new TextView(this); tv.setText(t); tv.setTextSize(20); tv.setTextColor(getResources().getColor(R.color.mm_ink));
        // Uses full-width, wrap-height params from `lp()` with a 14dp gap below the title.
        LinearLayout.LayoutParams lp = lp(); lp.bottomMargin = dp(14); root.addView(tv, lp); }

    private void state(boolean ok) { TextView tv = new TextView(this); tv.setText(ok ? "✅ 已开启" : "⬜ 待开启"); tv.setTextSize(15);
        // Green ink when the permission is granted, warning colour when it is not; this is the
        // only visual status cue on each screen.
        tv.setTextColor(ok ? getResources().getColor(R.color.mm_heal_d) : getResources().getColor(R.color.mm_warn));
        LinearLayout.LayoutParams lp = lp(); lp.bottomMargin = dp(12); root.addView(tv, lp); }

    /**
     * Wraps the text in a padded white card so the explanation stands apart from the grey page
     * background.
     */
    private void body(String t) { LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(16), dp(16), dp(16)); card.setBackgroundColor(getResources().getColor(R.color.mm_white));
        TextView tv = new TextView(this); tv.setText(t); tv.setTextSize(13.5f); tv.setTextColor(getResources().getColor(R.color.mm_ink2)); tv.setLineSpacing(dp(6), 1f);
        card.addView(tv); root.addView(card); }

    private void primary(String text, final Runnable act) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackgroundColor(getResources().getColor(R.color.mm_blue));
        // The listener only runs the given action; any screen change comes from the action setting
        // `step` and calling `render`.
        LinearLayout.LayoutParams lp = lp(); lp.topMargin = dp(14); root.addView(b, lp); b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { act.run(); } }); }

    private void secondary(String text, final Runnable act) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextColor(getResources().getColor(R.color.mm_ink3)); b.setBackgroundColor(Color.TRANSPARENT);
        // Same as `primary` but with a transparent background and a smaller top gap, so it reads
        // as the lesser choice.
        LinearLayout.LayoutParams lp = lp(); lp.topMargin = dp(6); root.addView(b, lp); b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { act.run(); } }); }

    /**
     * A null positive-button listener means tapping the button only dismisses the dialog.
     */
    private void help(String msg) { new AlertDialog.Builder(this).setTitle("按品牌找开关").setMessage(msg).setPositiveButton("知道了", null).show(); }
    private LinearLayout.LayoutParams lp() { return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); }
    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(7) is 19.25 + 0.5,
     * which truncates to 19.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
