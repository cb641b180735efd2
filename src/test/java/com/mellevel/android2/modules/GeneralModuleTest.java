/*
 * Exercises the general module under Robolectric on one started MainActivity. Each test calls the
 * module's bridge methods directly, reads the result from a JsPromise value or a JsCallback's
 * first argument, and then checks the shadowed system services, preferences, windows and files the
 * call touched. Some tests overwrite static fields such as reactContext or Build.TAGS with
 * ReflectionHelpers, and some drive the activity's lifecycle through the shared controller.
 */
package com.mellevel.android2.modules;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.mellevel.android2.Js;
import com.mellevel.android2.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeneralModuleTest {
    /**
     * The controller is kept so tests can pause, resume or destroy the same activity the module
     * was obtained from.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GeneralModule general;

    /**
     * Runs before every test, so each test gets a fresh activity and a module looked up by its
     * registered name in that activity.
     */
    @Before
    public void start() {
        controller = Js.start();
        activity = controller.get();
        general = Js.module(activity, "GeneralModule");
    }

    @Test
    public void storedSettings() {
        // Only equality of what was stored is checked, so any string round-trips through these
        // setters and getters.
        general.setCurrentAppVersion("2.1");
        general.setCurrentWebVersion("3.4");
        general.setDeploymentKeyCodePush("deployment-key");
        assertEquals("2.1", general.getCurrentAppVersion());
        assertEquals("3.4", general.getCurrentWebVersion());
        assertEquals("deployment-key", general.getDeploymentKeyCodePush());

        // The inbox flag lives in the activity's own preferences (getPreferences), not in a named
        // file. It is written with commit so it is on disk before the module reads it.
        SharedPreferences prefs = activity.getPreferences(MODE_PRIVATE);
        prefs.edit().putBoolean("isGoToInboxPage", true).commit();
        Js.JsPromise inbox = new Js.JsPromise();
        general.getIsGoToInboxPage(inbox);
        assertEquals(true, inbox.value);
        // Reading the flag consumes it: the first call resolves true and leaves false stored, so
        // the second call resolves false.
        assertFalse(prefs.getBoolean("isGoToInboxPage", true));
        Js.JsPromise again = new Js.JsPromise();
        general.getIsGoToInboxPage(again);
        assertEquals(false, again.value);

        // After opting in, pausing must set FLAG_SECURE on the window and resuming must clear it,
        // so the flag only covers the time the activity is in the background.
        general.hideContentOnRecentMenu(true);
        controller.pause();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        controller.resume();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void badgeAndNotifications() throws Exception {
        // The badge count is mirrored under the key "messageNumber" in a preferences file of the
        // same name. The default of -1 lets the assertions tell a missing key from zero.
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        SharedPreferences count = activity.getSharedPreferences("messageNumber", MODE_PRIVATE);
        // A positive count posts exactly one notification. Its number is the count, it uses
        // channel "channel_002", and its content intent opens MainActivity.
        general.setApplicationBadgeNumber(3, "Inbox", "3 new messages");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(3, notification.number);
        assertEquals("channel_002", notification.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(3, count.getInt("messageNumber", -1));

        // Zero cancels the notification and stores 0. Null title and text are accepted for this
        // call.
        general.setApplicationBadgeNumber(0, null, null);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertEquals(0, count.getInt("messageNumber", -1));

        // Without a React context the event is counted instead.
        ReflectionHelpers.setStaticField(GeneralModule.class, "reactContext", null);
        // With reactContext cleared, each sendEvent adds one to the stored count. The count is 0
        // after the reset above, so two calls leave 2.
        GeneralModule.sendEvent("notificationReceived", new WritableNativeMap(), activity);
        GeneralModule.sendEvent("notificationReceived", new WritableNativeMap(), activity);
        assertEquals(2, count.getInt("messageNumber", -1));

        // From background JavaScript, with no activity
        controller.pause().stop().destroy();
        // With the activity destroyed, the call still posts the notification and stores 5,
        // replacing the earlier 2 rather than adding to it.
        general.setApplicationBadgeNumber(5, "Inbox", "5 new messages");
        assertEquals(5, shadowOf(manager).getAllNotifications().get(0).number);
        assertEquals(5, count.getInt("messageNumber", -1));
    }

    @Test
    public void appAndDeviceInfo() {
        assertEquals("com.mellevel.android2", general.getPackageName());
        // isPackageNameBipo returns the string "true", not a boolean.
        assertEquals("true", general.isPackageNameBipo());

        // A bare PackageInfo installed in the shadow package manager is enough for
        // appInstalledOrNot to resolve true. A name that was never installed resolves false.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.installed";
        shadowOf(activity.getPackageManager()).installPackage(other);
        Js.JsPromise installed = new Js.JsPromise();
        general.appInstalledOrNot("com.example.installed", installed);
        assertEquals(true, installed.value);
        Js.JsPromise missing = new Js.JsPromise();
        general.appInstalledOrNot("com.example.missing", missing);
        assertEquals(false, missing.value);

        // The country comes from the telephony network country ISO and is returned exactly as set,
        // in lowercase.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("sg");
        Js.JsPromise country = new Js.JsPromise();
        general.getDeviceCountry(country);
        assertEquals("sg", country.value);

        general.callBroadCast("file:///sdcard/photo.jpg");
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The scan request is the last broadcast sent on the application. It carries the given
        // string unchanged as its data.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/photo.jpg", scan.getDataString());
    }

    @Test
    public void keyboards() {
        // Two enabled input methods are set up: one whose application carries FLAG_SYSTEM and one
        // without it, placed second in the list.
        InputMethodInfo system = new InputMethodInfo("com.android.inputmethod.latin", "LatinIME", "Latin", null);
        system.getServiceInfo().applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        InputMethodInfo custom = new InputMethodInfo("com.example.keyboard", "KeyboardService", "Custom", null);
        shadowOf(activity.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(Arrays.asList(system, custom));

        Js.JsCallback installed = new Js.JsCallback();
        general.getKeyboardInstalled(installed);
        // Both packages are listed in enabled order, system ones included, so index 1 is the
        // custom keyboard.
        WritableArray packages = (WritableArray) installed.first();
        assertEquals(2, packages.size());
        assertEquals("com.example.keyboard", packages.getString(1));

        // DEFAULT_INPUT_METHOD holds an input method id. While it names the system keyboard,
        // isUsingCustomInputMethod reports false.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, system.getId());
        Js.JsCallback usingCustom = new Js.JsCallback();
        general.isUsingCustomInputMethod(usingCustom);
        assertEquals(false, usingCustom.first());

        // Pointing the default at the custom id makes getDefaultKeyboard report that package's
        // name and flips the custom check to true.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, custom.getId());
        Js.JsCallback defaultKeyboard = new Js.JsCallback();
        general.getDefaultKeyboard(defaultKeyboard);
        assertEquals("com.example.keyboard", defaultKeyboard.first());
        usingCustom = new Js.JsCallback();
        general.isUsingCustomInputMethod(usingCustom);
        assertEquals(true, usingCustom.first());
    }

    @Test
    public void integrity() throws Exception {
        // Replacing the installed package's signatures with an arbitrary one makes isModified
        // report true.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        Js.JsCallback modified = new Js.JsCallback();
        general.isModified(modified);
        assertEquals(true, modified.first());

        // Debug detection follows FLAG_DEBUGGABLE on the application info: false before the flag
        // is set, true after.
        Js.JsCallback debug = new Js.JsCallback();
        general.isDebugDetected(debug);
        assertEquals(false, debug.first());
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        debug = new Js.JsCallback();
        general.isDebugDetected(debug);
        assertEquals(true, debug.first());
    }

    @Test
    public void rootChecks() {
        // With release-keys tags and no suspicious service, isRootDetected passes true, so its
        // value reads as a pass rather than as a detection, while validateJailbroken resolves
        // false.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys");
        Js.JsCallback clean = new Js.JsCallback();
        general.isRootDetected(clean);
        assertEquals(true, clean.first());
        Js.JsPromise jailbroken = new Js.JsPromise();
        general.validateJailbroken(jailbroken);
        assertEquals(false, jailbroken.value);

        // A root manager's service running
        ActivityManager.RunningServiceInfo magisk = new ActivityManager.RunningServiceInfo();
        // A running service whose process and component belong to a root manager's package is
        // enough to turn isRootDetected's value to false.
        magisk.process = "com.topjohnwu.magisk";
        magisk.service = new ComponentName("com.topjohnwu.magisk", "com.topjohnwu.magisk.Service");
        shadowOf(activity.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(magisk));
        Js.JsCallback service = new Js.JsCallback();
        general.isRootDetected(service);
        assertEquals(false, service.first());

        // A build signed with test keys
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
        // The test-keys tag on its own makes validateJailbroken resolve true.
        jailbroken = new Js.JsPromise();
        general.validateJailbroken(jailbroken);
        assertEquals(true, jailbroken.value);
    }

    @Test
    public void clearApplicationDataKeepsLib() throws Exception {
        // The data directory is the cache directory's parent. Clearing must keep a file under its
        // lib folder while removing the contents of the files and cache directories.
        File data = activity.getCacheDir().getParentFile();
        File lib = new File(data, "lib/libnative.so");
        lib.getParentFile().mkdirs();
        assertTrue(lib.createNewFile());
        File stored = new File(activity.getFilesDir(), "notes/today.txt");
        stored.getParentFile().mkdirs();
        assertTrue(stored.createNewFile());
        assertTrue(new File(activity.getCacheDir(), "image.tmp").createNewFile());

        Js.JsPromise cleared = new Js.JsPromise();
        general.clearApplicationData(cleared);
        assertEquals(true, cleared.value);
        assertTrue(lib.exists());
        assertFalse(stored.exists());
        // The cache directory may itself be gone after clearing, so a null listing counts as
        // empty.
        assertEquals(0, activity.getCacheDir().list() == null ? 0 : activity.getCacheDir().list().length);
    }
}
