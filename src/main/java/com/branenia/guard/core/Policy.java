/*
 * Holds the parental policy, meaning the global mode, daily quota, usable period, block lists and
 * per-app rules, together with today's usage, and decides for a package whether to mask it and
 * why. parse builds a Policy from three JSON objects: policy, rules and status. save and load
 * round-trip the policy fields through a private file so restrictions still apply after a restart
 * without network. load restores neither the usage fields (usedSec, grantedMin, leftSec) nor
 * blockCategories, which save never writes. maskReason returns a reason key that MaskWindow turns
 * into text, and effectiveLeftSec reports the remaining time.
 */
package com.branenia.guard.core;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 策略模型：以全局策略为基础，叠加按 APP 的细化规则。
 */
public class Policy {

    /**
     * A per-package override. Periods are minutes of the day from 0 to 1440, and the default
     * covers the whole day. dailyMin 0 means no per-app cap.
     */
    public static class AppRule {
        public String pkg;
        public int dailyMin = 0;
        public int periodStart = 0;
        public int periodEnd = 1440;
        public boolean forceAllow = false;
        public boolean blocked = false;
    }

    /**
     * Only "limit" turns on the global period and quota checks in maskReason and effectiveLeftSec.
     * Any other value skips them.
     */
    public String mode = "free";
    public int dailyQuotaMin = 0;
    public int periodStart = 0;
    public int periodEnd = 1440;
    /**
     * Only the value 1 makes an exhausted global quota mask the app.
     */
    public int lockOnTimeup = 1;
    public List<String> blockApps = new ArrayList<>();
    public List<String> allowApps = new ArrayList<>();
    public List<String> blockCategories = new ArrayList<>();
    public List<AppRule> appRules = new ArrayList<>();
    /**
     * usedSec and grantedMin come only from the status JSON and are not saved to the file.
     */
    public long usedSec = 0;
    public int grantedMin = 0;
    /** true=家长手动锁屏 */
    public volatile boolean manualLock = false;
    /** 连续使用提醒间隔（分钟），0=关闭 */
    public int restRemindMin = 0;
    /** 时间用完前提醒提前量（分钟），0=关闭 */
    public int noticeBeforeMin = 0;
    /** -1 未知；服务端给出的剩余秒数，优先用它 */
    public volatile long leftSec = -1;

    /** 剩余秒数：有服务端值用之；否则按本地 daily_quota+granted-used 兜底；无配额返回 -1 */
    public long effectiveLeftSec() {
        // A server value of 0 or more wins, even 0. Otherwise, with quota 60, granted 15 and used
        // 4000 s, the result is 75*60-4000 = 500. Overuse is clamped to 0.
        if (leftSec >= 0) return leftSec;
        if ("limit".equals(mode) && dailyQuotaMin > 0) {
            return Math.max(0, (long) (dailyQuotaMin + grantedMin) * 60 - usedSec);
        }
        return -1;
    }

    /** 从策略、按 APP 规则、使用状态三份 JSON 组装 */
    public static Policy parse(JSONObject pol, JSONObject rules, JSONObject status) {
        // Starts from the defaults, so any missing object or key keeps its default value.
        Policy p = new Policy();
        try {
            if (pol != null) {
                p.mode = pol.optString("mode", "free");
                p.dailyQuotaMin = pol.optInt("daily_quota_min", 0);
                p.periodStart = pol.optInt("period_start", 0);
                p.periodEnd = pol.optInt("period_end", 1440);
                p.lockOnTimeup = pol.optInt("lock_on_timeup", 1);
                p.blockApps = toList(pol.optJSONArray("block_apps"));
                p.allowApps = toList(pol.optJSONArray("allow_apps"));
                p.blockCategories = toList(pol.optJSONArray("block_categories"));
                p.restRemindMin = pol.optInt("rest_remind_min", 0);
                p.noticeBeforeMin = pol.optInt("notice_before_min", 0);
            }
            if (rules != null) {
                // Each key is a package name and non-object values are skipped. Keys keep their
                // case because ruleOf compares them ignoring case.
                Iterator<String> it = rules.keys();
                while (it.hasNext()) {
                    String pkg = it.next();
                    JSONObject r = rules.optJSONObject(pkg);
                    if (r == null) continue;
                    AppRule ar = new AppRule();
                    ar.pkg = pkg;
                    ar.dailyMin = r.optInt("daily_min", 0);
                    ar.periodStart = r.optInt("period_start", 0);
                    ar.periodEnd = r.optInt("period_end", 1440);
                    ar.forceAllow = r.optInt("force_allow", 0) == 1;
                    ar.blocked = r.optInt("blocked", 0) == 1;
                    p.appRules.add(ar);
                }
            }
            if (status != null) {
                p.usedSec = status.optLong("used_sec", 0);
                p.grantedMin = status.optInt("granted_min", 0);
                p.leftSec = status.optLong("left_sec", -1);
                // The status value is used only when the policy left the notice lead time at 0.
                if (p.noticeBeforeMin == 0) p.noticeBeforeMin = status.optInt("notice_before_min", 0);
            }
        } catch (Exception e) {
            // 解析失败返回已解析部分，避免崩溃
        }
        // If parsing throws partway, the fields set before the failure are kept.
        return p;
    }

    private static List<String> toList(JSONArray arr) {
        List<String> list = new ArrayList<>();
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            String s = arr.optString(i, "");
            // Empty entries are dropped and the rest are lowercased so they match the lowercased
            // package in maskReason.
            if (s != null && !s.isEmpty()) list.add(s.toLowerCase());
        }
        return list;
    }

    /**
     * 判断某 APP 当前是否需要遮罩。
     * @param nowMin 当前时刻分钟（0..1440）
     * @return 遮罩原因 key，空字符串表示不遮罩
     */
    public String maskReason(String pkg, int nowMin) {
        // A manual lock overrides everything, including forceAllow.
        if (manualLock) return "manual";

        String p = pkg == null ? "" : pkg.toLowerCase();
        AppRule rule = ruleOf(p);

        // The order decides the result. forceAllow beats every block and limit, and a blocked rule
        // beats time checks.
        if (rule != null && rule.forceAllow) return "";
        if (rule != null && rule.blocked) return "app";
        // A package with no rule is blocked right away. A package with a rule that is also listed
        // in blockApps first goes through the time checks and reaches the blocklist check at the
        // end.
        if (rule == null && blockApps.contains(p)) return "app";

        // 按 APP 时段
        if (rule != null && (rule.periodStart > 0 || rule.periodEnd < 1440)) {
            // Applies only when the rule narrows the day. Example: 480 to 1200 masks at minute
            // 1200 and after, because the end is exclusive.
            if (!inRange(nowMin, rule.periodStart, rule.periodEnd)) return "period";
        }
        // 按 APP 每日限额
        if (rule != null && rule.dailyMin > 0) {
            long usedS = AppUsageStore.todaySec(p);
            // For example, dailyMin 30 gives a cap of 1800 s of today's usage recorded for this
            // package.
            if (usedS >= (long) rule.dailyMin * 60) return "timeup";
        }
        // 全局限额
        if ("limit".equals(mode)) {
            // The global period applies in limit mode even when the quota is 0.
            if (!inRange(nowMin, periodStart, periodEnd)) return "period";
            if (dailyQuotaMin > 0 && lockOnTimeup == 1) {
                // The multiplication is done in long, so a large quota cannot overflow int.
                long total = (long) (dailyQuotaMin + grantedMin) * 60;
                if (usedSec >= total) return "timeup";
            }
        }
        // 黑名单兜底
        if (blockApps.contains(p)) return "app";

        return ""; // 自由放行
    }

    /**
     * Linear, case-insensitive scan. If two keys differ only by case, the first match wins.
     */
    public AppRule ruleOf(String pkg) {
        if (pkg == null) return null;
        for (AppRule r : appRules) {
            if (pkg.equalsIgnoreCase(r.pkg)) return r;
        }
        return null;
    }

    private static boolean inRange(int now, int s, int e) {
        // With start 1320 and end 420 the range wraps past midnight. Minute 1400 and minute 300
        // are in range, and minute 600 is not.
        if (s == e) return true; // 起止相同视为全天
        if (s < e) return now >= s && now < e;
        return now >= s || now < e;  // 跨夜
    }

    // ==================== 持久化（断网也能锁） ====================

    private static final String FILE = "policy.json";

    /** 落盘当前策略，供服务重启与无网络接续使用 */
    public void save(Context ctx) {
        // Any failure in building or writing is silently ignored, which leaves the previous file
        // as it was.
        try {
            JSONObject o = new JSONObject();
            o.put("mode", mode);
            o.put("daily_quota_min", dailyQuotaMin);
            o.put("period_start", periodStart);
            o.put("period_end", periodEnd);
            o.put("lock_on_timeup", lockOnTimeup);
            // The manual lock is stored so it survives a service restart.
            o.put("manual_lock", manualLock ? 1 : 0);
            o.put("rest_remind_min", restRemindMin);
            o.put("notice_before_min", noticeBeforeMin);
            o.put("block_apps", new JSONArray(blockApps));
            o.put("allow_apps", new JSONArray(allowApps));
            JSONObject rs = new JSONObject();
            for (AppRule r : appRules) {
                JSONObject ro = new JSONObject();
                ro.put("daily_min", r.dailyMin);
                ro.put("period_start", r.periodStart);
                ro.put("period_end", r.periodEnd);
                ro.put("force_allow", r.forceAllow ? 1 : 0);
                ro.put("blocked", r.blocked ? 1 : 0);
                rs.put(r.pkg, ro);
            }
            o.put("app_rules", rs);
            // MODE_PRIVATE replaces the whole file on each save.
            try (FileOutputStream fos = ctx.openFileOutput(FILE, Context.MODE_PRIVATE)) {
                fos.write(o.toString().getBytes("UTF-8"));
            }
        } catch (Exception ignored) {}
    }

    /** 服务启动时读取落盘策略（无网络也能接续生效） */
    public static Policy load(Context ctx) {
        // A missing file or a parse error returns a default Policy, which masks nothing.
        try {
            byte[] buf; int n;
            try (FileInputStream fis = ctx.openFileInput(FILE)) {
                // The buffer is sized to available() and filled by a single read. A result of n <=
                // 0, such as an empty file, gives the defaults.
                buf = new byte[fis.available()];
                n = fis.read(buf);
            }
            if (n <= 0) return new Policy();
            JSONObject o = new JSONObject(new String(buf, 0, n, "UTF-8"));
            Policy p = new Policy();
            p.mode = o.optString("mode", "free");
            p.dailyQuotaMin = o.optInt("daily_quota_min", 0);
            p.periodStart = o.optInt("period_start", 0);
            p.periodEnd = o.optInt("period_end", 1440);
            p.lockOnTimeup = o.optInt("lock_on_timeup", 1);
            p.manualLock = o.optInt("manual_lock", 0) == 1;
            p.restRemindMin = o.optInt("rest_remind_min", 0);
            p.noticeBeforeMin = o.optInt("notice_before_min", 0);
            p.blockApps = toList(o.optJSONArray("block_apps"));
            p.allowApps = toList(o.optJSONArray("allow_apps"));
            JSONObject rs = o.optJSONObject("app_rules");
            if (rs != null) {
                Iterator<String> it = rs.keys();
                while (it.hasNext()) {
                    String pkg = it.next(); JSONObject r = rs.optJSONObject(pkg);
                    if (r == null) continue;
                    AppRule ar = new AppRule(); ar.pkg = pkg;
                    ar.dailyMin = r.optInt("daily_min", 0);
                    ar.periodStart = r.optInt("period_start", 0);
                    ar.periodEnd = r.optInt("period_end", 1440);
                    ar.forceAllow = r.optInt("force_allow", 0) == 1;
                    ar.blocked = r.optInt("blocked", 0) == 1;
                    p.appRules.add(ar);
                }
            }
            return p;
        } catch (Exception e) { return new Policy(); }
    }
}
