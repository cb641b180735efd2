/* Stand-in for React Native (com.facebook.react:react-android), whose bridge is native code built
 * only for Android devices: just the members that this app and its start call. */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    /** React Native's host keeps the application; this stand-in needs only the packages. */
    protected ReactNativeHost(Application application) {
    }

    protected abstract List<ReactPackage> getPackages();
}
