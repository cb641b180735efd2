/*
 * Handles Pushy push broadcasts: onReceive reads title, body and type from the intent extras and
 * posts a system notification that opens MainActivity. A missing title falls back to the app's
 * label, and a missing body to an empty string. A "wipeData" type posts its notice, clears the
 * app's files through GeneralUtil and kills the process. No GeneralModule event is sent on this
 * path.
 */
package com.mellevel.android2.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import com.mellevel.android2.MainActivity;
import com.mellevel.android2.R;
import com.mellevel.android2.utils.GeneralUtil;

import me.pushy.sdk.Pushy;

public class PushyMessagingController extends BroadcastReceiver {


    // Called when the receiver is running
    @Override
    public void onReceive(Context context, Intent intent) {
        String title = "";
        if(intent.getStringExtra("title")!= null){
            title =intent.getStringExtra("title");
        }else{
            final PackageManager pm = context.getPackageManager();
            // The app label fills in for a missing title, so every notification here has a title
            // line.
            title = pm.getApplicationLabel(context.getApplicationInfo()).toString();
        }

        String message = "";
        if(intent.getStringExtra("body")!= null) {
            message = intent.getStringExtra("body");
        }
        if(intent.getStringExtra("type") != null && intent.getStringExtra("type").equals("wipeData")) {
            sendNotification(context, title, "Wipe Application Data");
            GeneralUtil.clearApplicationData(context);
            android.os.Process.killProcess(android.os.Process.myPid());
        }else{
            sendNotification(context, title, message);

        }
    }
    private void sendNotification(Context context, String title, String message) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications from this receiver share
        // one PendingIntent. It carries no inboxNotification extra, unlike the other two handlers.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_bipo_notification)
                .setContentTitle(title)

                .setContentText(message)
                .setLights(Color.parseColor("#3060ac"), 1000, 1000)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The builder was made without a channel id, so the Pushy SDK attaches its own channel
        // before the notification is built.
        Pushy.setNotificationChannel(builder, context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A random id from 0 to 99999 lets notifications stack instead of replacing each other,
        // though two messages that draw the same id still replace one another.
        notificationManager.notify((int)(Math.random() * 100000), builder.build());
    }
}
