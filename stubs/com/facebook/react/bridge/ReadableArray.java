/* Stand-in for React Native (com.facebook.react:react-android), whose bridge is native code built
 * only for Android devices: just the members that this app and its start call. */
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);
}
