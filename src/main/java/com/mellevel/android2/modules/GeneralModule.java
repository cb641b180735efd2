/*
 * Gives JavaScript a set of native helpers. These cover version and deployment strings kept in the
 * current activity's preferences, the launcher badge and an inbox notification, package and
 * keyboard queries, and integrity checks delegated to SecurityUtil and GeneralUtil. The setters
 * and their matching getters use the activity's getPreferences file, so both need a current
 * activity. The badge counter lives in a separate "messageNumber" file that
 * setApplicationBadgeNumber writes and the static sendEvent increments. Results reach JavaScript
 * through promises, callbacks or synchronous returns, depending on the method.
 */
package com.mellevel.android2.modules;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationCompat;

import com.mellevel.android2.MainActivity;
import com.mellevel.android2.R;
import com.mellevel.android2.utils.GeneralUtil;
import com.mellevel.android2.utils.SecurityUtil;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class GeneralModule extends ReactContextBaseJavaModule {
    /**
     * Static, and set by the most recently constructed instance. It stays null until the module is
     * created, and sendEvent uses that null check to choose its branch.
     */
    private static ReactApplicationContext reactContext;

    public GeneralModule(ReactApplicationContext reactContext) {
        super(reactContext);
        GeneralModule.reactContext = reactContext;
    }


    @Override
    public String getName() {
        // Return the name of the module
        return "GeneralModule";
    }

    /**
     * The context argument is used only in the fallback branch, when no React context has been
     * stored yet.
     */
    public static void sendEvent(String eventName, WritableNativeMap params, Context context) {
        if (reactContext != null) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } else {
            // This is the same file and key that setApplicationBadgeNumber writes, so both share
            // one counter.
            SharedPreferences prefs = context.getSharedPreferences("messageNumber", Context.MODE_PRIVATE);
            // A missing key starts from 0, so the first event shows a badge of 1. If 3 is stored,
            // 4 is written and shown.
            int messageNumber = prefs.getInt("messageNumber", 0); //0 is the default value
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("messageNumber", (messageNumber + 1));
            editor.apply();
            ShortcutBadger.applyCount(context, messageNumber + 1);
        }
    }

    /**
     * A synchronous bridge method blocks the JavaScript thread until it returns, so it must stay
     * cheap.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getPackageName() {
        String packageName = getReactApplicationContext().getPackageName();
        if (packageName != null) {
            return packageName;
        }
        return "";
    }

    /**
     * Sets the current app version.
     *
     * @param version The version to be set.
     */
    @ReactMethod
    public void setCurrentAppVersion(String version) {
        try {
            // getPreferences opens a file tied to the current activity, so getCurrentAppVersion
            // must run under the same activity to read this value back. Any exception, including
            // having no current activity, is printed and the write is dropped.
            SharedPreferences prefs = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("AppVersion", version);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the deployment key code push.
     *
     * @param deploymentKey The deployment key to be set.
     */
    @ReactMethod
    public void setDeploymentKeyCodePush(String deploymentKey) {
        try {
            // Stored in the same activity preferences file that getDeploymentKeyCodePush reads.
            SharedPreferences prefs = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("DeploymentKeyCodePush", deploymentKey);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the current web version.
     *
     * @param version The version to be set.
     */
    @ReactMethod
    public void setCurrentWebVersion(String version) {
        try {
            // Read back by getCurrentWebVersion from the same file.
            SharedPreferences prefs = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("WebVersion", version);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the stored "isGoToInboxPage" flag and resets it.
     *
     * @param promise The promise to be resolved with the flag.
     */
    @ReactMethod
    public void getIsGoToInboxPage(Promise promise) {
        boolean value = false;
        try {
            SharedPreferences sharedPreferences = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
            // The flag is read and then reset, so it is consumed once. The first call after it is
            // set to true resolves true, and later calls resolve false until something sets it
            // again.
            value = sharedPreferences.getBoolean("isGoToInboxPage", false);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isGoToInboxPage", false);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Resolves false when the preferences could not be read.
        promise.resolve(value);
    }

    /**
     * Set the application badge number.
     *
     * @param badgeNumber The new badge number.
     * @param title       notification title
     * @param message     notification message
     */
    @ReactMethod
    void setApplicationBadgeNumber(int badgeNumber, String title, String message) {
        // A count of zero clears the badge and cancels every notification of the app without
        // building a new one.
        if (badgeNumber == 0) {
            ShortcutBadger.removeCount(getReactApplicationContext());
            cancelNotification();
        } else {
            // Channels and the notification exist only on API 26 and above. Older devices get just
            // the launcher badge count.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getReactApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                // A notification is posted only when the app has none active. A new count while
                // one is showing updates the launcher badge but not that notification's number.
                if (notificationManager.getActiveNotifications().length == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        // general Inbox Notification channels.
                        String channelID_1 = "channel_001";
                        CharSequence channelName_1 = "Inbox Popup Notification";
                        String channelDescription_1 = "INBOX_POPUP_NOTIFICATION";
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        // createNotificationChannel is safe to repeat: an existing channel ID
                        // keeps its importance, and only its name and description are updated.
                        NotificationChannel notificationChannel1 = new NotificationChannel(channelID_1, channelName_1, importance);
                        notificationChannel1.setDescription(channelDescription_1);
                        notificationManager.createNotificationChannel(notificationChannel1);

                        // inbox count (badge) channels
                        String channelId = "channel_002";
                        CharSequence channelName = "Bipo Service Inbox Count";
                        String description = "YOUR_INBOX_NOTIFICATION";
                        int importance1 = NotificationManager.IMPORTANCE_MIN;
                        // The badge notification is posted on this minimum-importance channel,
                        // "channel_002"; the high-importance channel is only created here.
                        NotificationChannel notificationChannel2 = new NotificationChannel(channelId, channelName, importance1);
                        notificationChannel2.setDescription(description);
                        notificationManager.createNotificationChannel(notificationChannel2);
                    }

                    // configure notification
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getReactApplicationContext(), "channel_002")
                            .setAutoCancel(false)
                            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                            .setContentText(message)
                            .setContentTitle(title)
                            .setNumber(badgeNumber)
                            .setSmallIcon(R.mipmap.ic_launcher);

                    // Tapping the notification opens MainActivity with the inboxNotification
                    // extra. CLEAR_TOP with SINGLE_TOP reuses a running instance, which then
                    // receives the intent through onNewIntent.
                    Intent resultIntent = new Intent(getReactApplicationContext(), MainActivity.class);
                    resultIntent.putExtra("inboxNotification", true);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The current time cast to int gives a changing request code, so each
                    // PendingIntent is distinct. FLAG_IMMUTABLE is required when targeting API 31
                    // or higher.
                    int requestID = (int) System.currentTimeMillis();

                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            getReactApplicationContext(),
                            requestID,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    notificationBuilder.setContentIntent(pendingIntent);
                    // The fixed ID 0 means each post replaces the same notification instead of
                    // adding another.
                    notificationManager.notify(0, notificationBuilder.build());
                }
            }
            ShortcutBadger.applyCount(getReactApplicationContext(), badgeNumber);
        }
        // The stored counter is always overwritten with badgeNumber, including 0, so the next
        // fallback in sendEvent counts up from this value.
        SharedPreferences prefs = getReactApplicationContext().getSharedPreferences("messageNumber", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("messageNumber", badgeNumber);
        editor.apply();
    }

    /**
     * Sets the badge count on the app icon.
     *
     * @param badgeNumber The new badge number.
     */
    @ReactMethod
    public void setBadgeNumber(int badgeNumber) {
        // Sets only the launcher badge; the stored "messageNumber" counter used by sendEvent is
        // left unchanged.
        ShortcutBadger.applyCount(getReactApplicationContext(), badgeNumber);
    }

    /**
     * Cancels all notifications.
     */
    @ReactMethod
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getReactApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only the badge
        // notification.
        notificationManager.cancelAll();
    }

    /**
     * Sends a broadcast to the media scanner to scan the specified file.
     *
     * @param uri The URI of the file to scan.
     */
    @ReactMethod
    public void callBroadCast(String uri) {
        getReactApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(uri)));
    }

    /**
     * Checks whether an app is installed on the user's device based on the package name.
     *
     * @param appPackage The package name of the app to check for.
     * @param promise    A promise to return the result of the check to the JavaScript side.
     */
    @ReactMethod
    public void appInstalledOrNot(String appPackage, Promise promise) {
        boolean app_installed;
        PackageManager pm = getReactApplicationContext().getPackageManager();
        try {
            // The call is used only as an existence test: NameNotFoundException means the package
            // is not installed.
            pm.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES);
            app_installed = true;
            promise.resolve(app_installed);
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        // Reached on both paths; when the package was found, resolve(true) has already been called
        // above.
        promise.resolve(app_installed);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String isPackageNameBipo() {
        // Returns the strings "true" or "false" rather than booleans, based on an exact match of
        // the runtime package name.
        if (getReactApplicationContext().getPackageName().equals("com.mellevel.android2")) {
            return "true";
        } else {
            return "false";
        }
    }

    /**
     * Traced cases: if the signature check passes and the CRC test fails, false is sent; if the
     * signature check fails, the CRC test is skipped and true is sent; if both pass, true is sent.
     * The checked exceptions are declared to the caller rather than caught here.
     */
    @ReactMethod
    public void isModified(Callback callback) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        // The CRC test only runs when the signature check passes
        if (SecurityUtil.checkAppSignature(getReactApplicationContext())
                && !SecurityUtil.crcTest(getReactApplicationContext())) {
            callback.invoke(false);
        } else {
            callback.invoke(true);
        }
    }

    @ReactMethod
    public void isDebugDetected(Callback callback) {
        // Checks stop at the first one that detects something
        if (SecurityUtil.isDebuggable(getReactApplicationContext())
                || SecurityUtil.detectDebugger()
                || SecurityUtil.checkRunningProcesses()
                || SecurityUtil.detect_threadCpuTimeNanos()
                || Settings.Secure.getInt(getReactApplicationContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1
                || SecurityUtil.checkFridaRunningProcesses(getReactApplicationContext())
                || SecurityUtil.detectFrida()
                || SecurityUtil.detectTamperingWithJavaRuntime()) {
            callback.invoke(true);
        } else {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void isRootDetected(Callback callback) {
        // The callback value is inverted: it gets false when either root check returns true, and
        // true only when both return false.
        if (SecurityUtil.checkRoot() || SecurityUtil.checkRunningServices(getReactApplicationContext())) {
            callback.invoke(false);
        } else {
            callback.invoke(true);
        }
    }

    @ReactMethod
    public void getDeviceCountry(Promise promise) {
        TelephonyManager tm = (TelephonyManager) getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The ISO code of the network the phone is registered on; it can be empty when there is no
        // registered network.
        String simCountry = tm.getNetworkCountryIso();
        promise.resolve(simCountry);
    }

    @ReactMethod
    public void getKeyboardInstalled(Callback onSuccess) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getReactApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Only input methods the user has enabled are listed, not every installed one.
        List<InputMethodInfo> mInputMethodProperties = inputMethodManager.getEnabledInputMethodList();

        WritableArray result = new WritableNativeArray();

        // One entry is added per enabled input method, so a package that provides several of them
        // appears more than once.
        for (InputMethodInfo mInputMethodProperty : mInputMethodProperties) {
            String packageName = mInputMethodProperty.getPackageName();
            result.pushString(packageName);
            Log.e("packageName", packageName);
        }

        onSuccess.invoke(result);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getCurrentVersion() {
        // A fixed string; it does not read the installed package's version.
        return "24.5.7";
    }

    @ReactMethod
    public void getDefaultKeyboard(Callback onSuccess) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getReactApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        List<InputMethodInfo> mInputMethodProperties = inputMethodManager.getEnabledInputMethodList();

        String pkg = "";
        for (InputMethodInfo mInputMethodProperty : mInputMethodProperties) {
            // The default input method ID is read from secure settings on each iteration. pkg
            // stays empty when no enabled method matches it.
            if (mInputMethodProperty.getId()
                    .equals(Settings.Secure.getString(getReactApplicationContext().getContentResolver(),
                            Settings.Secure.DEFAULT_INPUT_METHOD))) {
                pkg = mInputMethodProperty.getPackageName();
            }
        }
        onSuccess.invoke(pkg);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getCurrentWebVersion() {
        try {
            SharedPreferences sharedPreferences = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
            // Returns an empty string when the value was never set or no activity is available.
            return sharedPreferences.getString("WebVersion", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getCurrentAppVersion() {
        try {
            SharedPreferences sharedPreferences = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
            return sharedPreferences.getString("AppVersion", "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getDeploymentKeyCodePush() {
        try {
            SharedPreferences sharedPreferences = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
            return sharedPreferences.getString("DeploymentKeyCodePush", "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @ReactMethod
    public void hideContentOnRecentMenu(boolean hideContentOnRecentMenu) {
        try {
            SharedPreferences prefs = getCurrentActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The flag is only stored here; nothing in this class reads "webConfigValue".
            editor.putBoolean("webConfigValue", hideContentOnRecentMenu);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void isUsingCustomInputMethod(Callback onSuccess) {
        boolean result = false;
        InputMethodManager inputMethodManager = (InputMethodManager)
                getReactApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        List<InputMethodInfo> mInputMethodProperties = inputMethodManager.getEnabledInputMethodList();

        for (InputMethodInfo mInputMethodProperty : mInputMethodProperties) {
            String packageName = mInputMethodProperty.getPackageName();
            if (mInputMethodProperty.getId()
                    .equals(Settings.Secure.getString(getReactApplicationContext().getContentResolver(),
                            Settings.Secure.DEFAULT_INPUT_METHOD))) {
                // Only the default input method is examined. The result is true when its app lacks
                // FLAG_SYSTEM, so a preinstalled keyboard, even an updated one, yields false.
                if ((mInputMethodProperty.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    result = true;
                }
            }
        }
        onSuccess.invoke(result);
    }

    @ReactMethod
    public void validateJailbroken(Promise promise) {
        // Resolves with GeneralUtil's result unchanged.
        promise.resolve(GeneralUtil.isDeviceRooted());
    }

    @ReactMethod
    public void clearApplicationData(Promise promise) {
        GeneralUtil.clearApplicationData(getReactApplicationContext());
        // Resolves true once clearApplicationData returns; a thrown exception would skip this
        // line.
        promise.resolve(true);
    }
}
