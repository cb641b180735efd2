/*
 * Runs as a JobScheduler job that sends a "notificationReceived" event with isReceiveNotification
 * true through GeneralModule, so a push shown by HMSMessagingController is followed by this event.
 */
package com.mellevel.android2.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.mellevel.android2.modules.GeneralModule;
import com.facebook.react.bridge.WritableNativeMap;

public class NotificationJobService extends JobService {
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public boolean onStartJob(JobParameters params) {
        WritableNativeMap eventParams = new WritableNativeMap();
        eventParams.putBoolean("isReceiveNotification",true);
        GeneralModule.sendEvent("notificationReceived",
                eventParams, getApplicationContext());
        // The event is sent already, so no work is left running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to run the job again if the system stops it early.
        return true;
    }

}
