/*
 * Receives Huawei HMS push messages and turns each one into a system notification that opens
 * MainActivity, reading the payload through getDataOfMap. The "notificationReceived" event is not
 * sent directly. On Android M and later, sendNotification schedules NotificationJobService through
 * NotificationUtil, and that job sends the event a second or more later. A "wipeData" type posts
 * its notice, clears the app's files through GeneralUtil and kills the process.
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
import com.mellevel.android2.utils.GeneralUtil;
import com.mellevel.android2.utils.NotificationUtil;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class HMSMessagingController extends HmsMessageService {

    private NotificationManager mNotificationManager;
    private void sendNotification(String title,String messageBody) {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"channel_001");
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("inboxNotification",true);
        // Casting the millisecond clock to int keeps its low 32 bits, which gives each
        // notification its own request code in practice.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setColor(Color.parseColor("#3060ac"));
        notificationBuilder.setSmallIcon(R.drawable.ic_bipo_notification);
        if(title != null && !title.isEmpty()) {
            notificationBuilder.setContentTitle(title);
        }
        notificationBuilder.setContentText(messageBody);
        mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Here the channel id matches the one passed to the builder. Its visible name is
            // INBOX_POPUP_NOTIFICATION, and IMPORTANCE_HIGH lets it show as a heads-up popup.
            String NOTIFICATION_CHANNEL_ID = "channel_001";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "INBOX_POPUP_NOTIFICATION", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        // The fixed id 0 means each new message replaces the last one this service showed.
        mNotificationManager.notify(0, notificationBuilder.build());

        // scheduleJob is annotated for API 23, so below that no job is scheduled and no
        // notificationReceived event follows a push on this path.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // This is where you start your job service
            NotificationUtil.scheduleJob(getApplicationContext());
        }

    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The base handler runs first, before a wipe can end the process.
        super.onMessageReceived(remoteMessage);

        // A missing type key selects the normal branch, as does any type other than wipeData.
        if(remoteMessage.getDataOfMap().get("type")!= null && remoteMessage.getDataOfMap().get("type").equals("wipeData")){
            sendNotification(remoteMessage.getDataOfMap().get("title"), "Wipe Application Data");
            GeneralUtil.clearApplicationData(getApplicationContext());
            // The wipe notice is posted and the files are deleted before this point, because
            // nothing after killProcess runs.
            android.os.Process.killProcess(android.os.Process.myPid());
        }else{
            sendNotification(remoteMessage.getDataOfMap().get("title"), remoteMessage.getDataOfMap().get("body"));
        }

        // Check if message contains a data payload.
        if (remoteMessage.getDataOfMap().size() > 0) {
            Log.d("test", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("test", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }
}
