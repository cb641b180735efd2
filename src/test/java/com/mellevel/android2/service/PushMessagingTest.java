/*
 * Checks the app's three push paths: the Firebase and HMS message services and the Pushy broadcast
 * receiver. Each test feeds a data message with a title and body and asserts that exactly one
 * matching notification was posted. For Firebase and HMS it also asserts that JavaScript got one
 * notificationReceived event. A message whose type is wipeData must delete session.json, which
 * start creates before every test. For HMS the event is counted only after the scheduled
 * NotificationJobService has run.
 */
package com.mellevel.android2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;

import com.mellevel.android2.Js;
import com.mellevel.android2.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    private MainActivity activity;
    private NotificationManager manager;
    /**
     * Marker file that a wipeData message must delete.
     */
    private File stored;

    @Before
    public void start() throws Exception {
        activity = Js.start().get();
        manager = activity.getSystemService(NotificationManager.class);
        stored = new File(activity.getFilesDir(), "session.json");
        // createNewFile returns false if the file already exists, so this also fails when the
        // files directory is not fresh.
        assertTrue(stored.createNewFile());
    }

    @Test
    public void firebaseMessagePostsAndTellsJs() {
        FirebaseMessagingController firebase = Robolectric.setupService(FirebaseMessagingController.class);
        firebase.onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data("title", "Inbox", "body", "You have a message")));
        assertPosted("Inbox", "You have a message");
        assertEquals(1, Js.events(activity, "notificationReceived").size());

        // For this message only the removal of the session file is asserted, not any notification.
        firebase.onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data("type", "wipeData")));
        assertFalse(stored.exists());
    }

    @Test
    public void hmsMessagePostsAndSchedulesTheJob() {
        HMSMessagingController hms = Robolectric.setupService(HMSMessagingController.class);
        hms.onMessageReceived(new com.huawei.hms.push.RemoteMessage(data("title", "Inbox", "body", "You have a message")));
        assertPosted("Inbox", "You have a message");
        // getAllPendingJobs lists jobs that are scheduled and not yet finished; get(0) throws if
        // the message scheduled none.
        List<JobInfo> jobs = activity.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(NotificationJobService.class.getName(), jobs.get(0).getService().getClassName());

        // onStartJob is called directly with null parameters; returning false tells the system
        // that no work is still running, so no jobFinished call is awaited.
        assertFalse(Robolectric.setupService(NotificationJobService.class).onStartJob(null));
        // The event is counted only after the job ran, so this holds whether the message service
        // or the job emits it.
        assertEquals(1, Js.events(activity, "notificationReceived").size());
    }

    @Test
    public void pushyBroadcastPosts() {
        // Built directly and fed intents through onReceive, so no broadcast registration is
        // involved.
        PushyMessagingController pushy = new PushyMessagingController();
        pushy.onReceive(activity, new Intent("pushy.me").putExtra("title", "Inbox").putExtra("body", "You have a message"));
        assertPosted("Inbox", "You have a message");
        // Clears the first notification so that the one-notification count in assertPosted covers
        // only the second.
        manager.cancelAll();
        pushy.onReceive(activity, new Intent("pushy.me").putExtra("body", "No title"));
        // With no title extra, the notification falls back to the title Back end.
        assertPosted("Back end", "No title");

        pushy.onReceive(activity, new Intent("pushy.me").putExtra("type", "wipeData"));
        assertFalse(stored.exists());
    }

    /**
     * Takes alternating keys and values: data("type", "wipeData") gives a bundle holding
     * type=wipeData. An odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Bundle data(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return bundle;
    }

    private void assertPosted(String title, String text) {
        // The shadow lists every notification still posted, which is why pushyBroadcastPosts
        // cancels between messages.
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(title, shadowOf(posted.get(0)).getContentTitle());
        assertEquals(text, shadowOf(posted.get(0)).getContentText());
    }
}
