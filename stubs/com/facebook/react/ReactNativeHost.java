/* Stand-in for React Native (com.facebook.react:react-android), whose bridge is native code built
 * only for Android devices: just the members that this app and its start call. */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();
}
