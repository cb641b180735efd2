/*
 * Schedules NotificationJobService with JobScheduler, so that its notificationReceived event
 * follows shortly after an HMS push is shown.
 */
package com.mellevel.android2.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.mellevel.android2.service.NotificationJobService;

public class NotificationUtil {

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void scheduleJob(Context context) {
        Log.e("schedule job","test");
        ComponentName componentName = new ComponentName(context, NotificationJobService.class);
        // The job id is always 0, so scheduling again before the job runs replaces the pending
        // one. With a 1000 ms minimum latency and a 3000 ms deadline, the job starts between one
        // and three seconds after scheduling.
        JobInfo.Builder builder = new JobInfo.Builder(0, componentName)
                //specify the executing delay time
                .setMinimumLatency(1000)
                //specify the latest execution time
                .setOverrideDeadline(3 * 1000);

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }

}
