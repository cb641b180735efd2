/*
 * Checks push-service detection and the notification permission query on a started activity.
 * Without the vendor package the test installs, availability is "notAvailable" and getToken
 * settles by rejecting. Once that package is in the shadow package manager, availability reports
 * the vendor and getToken resolves a non-empty token.
 */
package com.mellevel.android2.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.pm.PackageInfo;

import com.mellevel.android2.Js;
import com.mellevel.android2.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationModuleTest {
    private MainActivity activity;
    private NotificationModule notifications;

    @Before
    public void start() {
        activity = Js.start().get();
        notifications = Js.module(activity, "NotificationModule");
    }

    @Test
    public void pushServiceFollowsHmsCore() {
        assertEquals("notAvailable", notifications.checkServiceAvailablilityOnDevices());
        Js.JsPromise token = new Js.JsPromise();
        notifications.getToken(token);
        assertTrue(token.settled);
        assertFalse(token.resolved);

        PackageInfo hmsCore = new PackageInfo();
        hmsCore.packageName = "com.huawei.hwid";
        shadowOf(activity.getPackageManager()).installPackage(hmsCore);
        assertEquals("Huawei", notifications.checkServiceAvailablilityOnDevices());
        Js.JsPromise first = new Js.JsPromise();
        notifications.getToken(first);
        assertTrue(first.resolved);
        assertFalse(((String) first.value).isEmpty());
        Js.JsPromise second = new Js.JsPromise();
        // A second request resolves the same token as the first.
        notifications.getToken(second);
        assertEquals(first.value, second.value);
    }

    @Test
    public void notificationPermissionIsOneOrZero() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The result is the integer 1 or 0 rather than a boolean, and follows the shadow manager's
        // notifications-enabled state.
        shadowOf(manager).setNotificationsEnabled(true);
        Js.JsPromise on = new Js.JsPromise();
        notifications.hasNotificationPermission(on);
        assertEquals(1, on.value);
        shadowOf(manager).setNotificationsEnabled(false);
        Js.JsPromise off = new Js.JsPromise();
        notifications.hasNotificationPermission(off);
        assertEquals(0, off.value);
    }
}
