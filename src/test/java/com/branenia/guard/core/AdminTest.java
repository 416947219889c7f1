/*
 * Drives MmDeviceAdminReceiver's callbacks directly and checks their effects through Robolectric
 * shadows: the disable warning text, Cfg's admin_off flag, the notice and where a tap on it leads,
 * and the guard start that each callback requests. In the middle step every notification is
 * cancelled and GuardService is rebuilt, to show that onStartCommand re-posts the notice from the
 * recorded flag alone.
 */
package com.branenia.guard.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.branenia.guard.R;
import com.branenia.guard.data.Cfg;
import com.branenia.guard.ui.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Uninstall protection: the device-admin receiver's callbacks and the guard's notice. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test public void revokingPostsNoticeUntilAdminIsBack() {
        MmDeviceAdminReceiver r = new MmDeviceAdminReceiver();
        assertEquals(app.getString(R.string.admin_disable_warn), r.onDisableRequested(app, new Intent()));

        r.onDisabled(app, new Intent());
        assertTrue(Cfg.adminOff());
        // The notice's pending intent is unwrapped to the intent it would launch, which must open
        // GuideActivity at STEP_ADMIN.
        Intent open = shadowOf(notice().contentIntent).getSavedIntent();
        assertEquals(GuideActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(GuideActivity.STEP_ADMIN, open.getIntExtra(GuideActivity.EXTRA_STEP, -1));
        assertGuardStarted();

        // A restarted guard acts on the recorded state and brings a lost notice back.
        nm.cancelAll();
        // onStartCommand finds Cfg.adminOff() still true and posts the notice again.
        Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        assertNotNull(notice());

        r.onEnabled(app, new Intent());
        assertFalse(Cfg.adminOff());
        // onEnabled both clears the flag and removes the notice.
        assertNull(notice());
        assertGuardStarted();
    }

    private void assertGuardStarted() {
        // getNextStartedService removes the intent it returns from the queue, so each call checks
        // a separate start.
        assertEquals(GuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private Notification notice() {
        // The notice is found by its title because other notifications, such as the guard's
        // foreground notice, can be present.
        for (Notification n : shadowOf(nm).getAllNotifications())
            if ("防卸载保护已被撤销".equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }
}
