/*
 * Shows a stamina notification when a local broadcast arrives, but only if the NoticeStamina
 * preference is 1 and Mine is not marked as in the foreground. Tapping the notification brings
 * Mine to the front.
 */
package com.calvotor.bravemine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class LocalNotificationReceiver extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // A missing MineForeground reads as -1 and counts as background. A missing NoticeStamina
        // reads as -1 and keeps notices off.
        int mineForeground = sp.getInt("MineForeground", -1);
        int staminaFlag    = sp.getInt("NoticeStamina", -1);
        //	通知の許可がでていて、かつMineの状態がbackgroundの場合
        if(staminaFlag == 1 && mineForeground != 1)
        {
            // Notices with the same id replace one another. Without the extra, every notice uses
            // id 0.
            int notificationId = intent.getIntExtra("notification_id", 0);
            final String message = intent.getStringExtra("message");

            Intent notifyIntent = new Intent(context, Mine.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Every notice uses request code 0, so all of them share one PendingIntent.
            PendingIntent pending = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(message);
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setTicker(message);
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            // The sound URI is built from the numeric resource id of roulette_end, not from its
            // name.
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.roulette_end);
            builder.setSound(soundUri);
            builder.setContentIntent(pending);

            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(notificationId, builder.build());
        }
    }
}
