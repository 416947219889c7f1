/*
 * Passes the package of every accessibility event it receives, as a String or null, to
 * GuardService.onAppSwitched. The event is dropped when no guard instance is running.
 */
package com.branenia.guard.core;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * 应用使用检测：只接收窗口切换事件（见 res/xml/accessibility.xml），不读取界面内容，
 * 把前台应用的包名交给守护服务。
 */
public class GuardAccessibilityService extends AccessibilityService {
    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        CharSequence pkg = e.getPackageName();
        GuardService.onAppSwitched(pkg == null ? null : pkg.toString());
    }

    @Override public void onInterrupt() {}
}
