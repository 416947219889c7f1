/*
 * Checks ReminderWindow, and MaskWindow's parent message, against Robolectric's notification,
 * window-manager and toast shadows. A second show must replace the first notification and card
 * instead of adding another. The card must detach by itself after 20 seconds, hide must remove a
 * card that is still pending, and a parent message must appear as a toast with a fixed prefix.
 */
package com.branenia.guard.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.branenia.guard.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** The parent's reminder card and message. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void reminderReplacesNotificationAndCardHidesAfter20s() {
        ReminderWindow w = new ReminderWindow(app);
        w.show("该休息了", "已经连续用了 40 分钟");
        w.show("喝水", "起来走走");
        // Runs the posted show calls, so the card is attached before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("mm_remind"));
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Exactly one notification, so the second show replaced the first.
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("mm_remind", n.getChannelId());
        assertEquals("喝水", n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the reminder opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, views().size());

        // The card is still there after 19 s and gone after 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(1, views().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, views().size());

        w.show("再提醒", "");
        // A hide straight after show leaves no view once the posted work has run.
        w.hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, views().size());
    }

    @Test public void parentMessageShowsLongToast() {
        new MaskWindow(app).toastMessage("早点睡");
        shadowOf(Looper.getMainLooper()).idle();
        // The message is shown with the "家长留言：" prefix.
        assertEquals("家长留言：早点睡", ShadowToast.getTextOfLatestToast());
    }

    private List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }
}
