/*
 * Receives Firebase push messages and shows each one as a system notification that opens
 * MainActivity. onMessageReceived reads type, title and body from the data map. It passes the
 * title and text to sendNotification, which builds the notification and posts it under a fixed id.
 * For a "wipeData" type it then deletes the app's local files and ends the process. Every other
 * message also sends a "notificationReceived" event through GeneralModule.
 */
package com.mellevel.android2.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.mellevel.android2.MainActivity;
import com.mellevel.android2.R;
import com.mellevel.android2.modules.GeneralModule;
import com.mellevel.android2.utils.GeneralUtil;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingController extends FirebaseMessagingService {
    private NotificationManager mNotificationManager;
    private void sendNotification(String title,String messageBody) {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"channel_001");
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("inboxNotification",true);
        // The request code is the current time cut to 32 bits, so each notification usually gets
        // its own PendingIntent instead of sharing one with the previous message.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setColor(Color.parseColor("#3060ac"));
        notificationBuilder.setSmallIcon(R.drawable.ic_bipo_notification);
        // A null or empty title leaves the notification without a title line; the body text is set
        // in every case, even when it is null.
        if(title != null && !title.isEmpty()) {
            notificationBuilder.setContentTitle(title);
        }
        notificationBuilder.setContentText(messageBody);
        mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a channel is required. Re-creating an existing channel id does not add a
        // second channel. The id set here, Your_channel_id with IMPORTANCE_HIGH, replaces the
        // channel_001 given to the builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "Your_channel_id";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel human readable title", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        // The id is always 0, so each new message replaces the previous notification from this
        // service instead of stacking under it.
        mNotificationManager.notify(0, notificationBuilder.build());

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only the data payload decides the branch; a message with no type key shows its title and
        // body normally.
        if(remoteMessage.getData().get("type")!= null && remoteMessage.getData().get("type").equals("wipeData")){
            Log.e("wipe","wipe data");
            sendNotification(remoteMessage.getData().get("title"), "Wipe Application Data");
            GeneralUtil.clearApplicationData(getApplicationContext());
            // Killing the process also means the logging below never runs for wipe messages.
            android.os.Process.killProcess(android.os.Process.myPid());
        }else{
            sendNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"));
            // The event carries only isReceiveNotification = true; the message's title and body
            // reach the user only through the notification.
            WritableNativeMap params = new WritableNativeMap();
            params.putBoolean("isReceiveNotification",true);
            GeneralModule.sendEvent("notificationReceived",
                    params, getApplicationContext());
        }


        Log.e("test", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("test", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("test", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }
}
