/*
 * Hosts the React Native screen: onPause sets FLAG_SECURE when a stored preference asks for it,
 * and onResume clears it again.
 */
package com.mellevel.android2;

import android.view.WindowManager;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
    /** While GeneralModule.hideContentOnRecentMenu is on, the recent-apps screen shows no content. */
    @Override
    protected void onPause() {
        super.onPause();
        // Read from this activity's own private preferences, so a missing value counts as off.
        if (getPreferences(MODE_PRIVATE).getBoolean("webConfigValue", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
