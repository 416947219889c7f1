/*
 * Device-admin callbacks that keep the stored admin-off flag in line with the grant and start the
 * guard service again whenever admin is enabled or revoked.
 */
package com.branenia.guard.core;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.branenia.guard.R;
import com.branenia.guard.data.Cfg;

/**
 * 设备管理器接收者：
 *   - 开启后孩子无法直接卸载本应用
 *   - 用户想停用时，系统弹出警告（onDisableRequested 返回的文本会显示给孩子）
 */
public class MmDeviceAdminReceiver extends DeviceAdminReceiver {

    private static final String TAG = "MmGuard";

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        try {
            // Uses the string resource for the warning. If the lookup throws, it falls back to the
            // inline text below.
            return context.getString(R.string.admin_disable_warn);
        } catch (Exception e) {
            return "撤销后孩子将可以直接卸载铭眸守护，家长的管控会立即失效。";
        }
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.i(TAG, "设备管理器授权已开启");
        // Clears the flag and any earlier revocation notice before starting the service.
        Cfg.setAdminOff(false);
        GuardService.clearAdminOffNotice(context);
        GuardService.start(context);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Log.w(TAG, "设备管理器授权被撤销 —— 防卸载已失效");
        Cfg.setAdminOff(true);
        // 发通知提醒 + 重新拉起守护服务
        GuardService.notifyAdminOff(context);
        GuardService.start(context);
    }
}
