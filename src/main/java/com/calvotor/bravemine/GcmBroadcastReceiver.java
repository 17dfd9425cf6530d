/*
 * Turns incoming GCM push broadcasts into status-bar notifications when the user has turned on
 * message notices. onReceive checks the NoticeMessage preference, starts GCMIntentService under a
 * wake lock, and then calls handleNotification. handleNotification walks the extras keys, takes a
 * notification id from a counter in shared preferences, and builds either a silent-push notice or
 * an alert notice with badge and sound. showNotification builds the Notification with an intent
 * that reopens Mine carrying the launch and mid extras.
 */
package com.calvotor.bravemine;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;
import java.util.Iterator;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	/**
	 * Switch for logMessage. While it is false, logMessage writes nothing.
	 */
	private final boolean enabled = false;
    private static void showNotification(Context context, String msg, int num, String launch, String mid, String sound, int opt, int notifyId)
    {
        long when = System.currentTimeMillis();
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.notification_icon, msg, when);
        String title = context.getString(R.string.app_name);

        Intent intent = new Intent(context, Mine.class);
        // A negative num leaves the notification's number unset. The silent-push path passes 0.
        if (num >= 0)
        {
            notification.number = num;
        }
        if (launch != null)
        {
            intent.putExtra("launch", launch);
        }
        if (mid != null)
        {
            intent.putExtra("mid", mid);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // notifyId also serves as the request code, so each of the ids 1 to 5 gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the launch and mid extras of a
        // PendingIntent that is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, title, msg, pendingIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // -1 means no default sound, vibration or lights are added.
        if (opt != -1)
        {
            notification.defaults |= opt;
        }
        if (sound != null)
        {
            // The sound name is resolved as a raw resource of this package by path.
            notification.sound = Uri.parse("android.resource://com.calvotor.bravemine/raw/" + sound);
        }
        nm.notify(notifyId, notification);
    }

    private void logMessage(String msg)
    {
        if (!enabled)
        {
            return;
        }
        else
        {
            Log.d("Pnote", msg);
            return;
        }
    }

    protected void handleNotification(Context context, Intent intent)
    {
        Bundle bundle = intent.getExtras();
        Iterator<String> i = bundle.keySet().iterator();
        // Loops over the extras keys and logs each one. When no key remains, it builds one
        // notification and leaves through break. A key that throws is logged and skipped.
        do
        {
            if (i.hasNext())
            {
                try
                {
                    String key = i.next();
                    logMessage(key);
                }
                catch (Exception e)
                {
                    Log.e("Pnote", e.getMessage(), e);
                }
            }
            else
            {
                SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                int notifyId = sp.getInt("NOTIFY_ID", 0);
                boolean sound     = false;

                // Ids cycle from 1 to 5. A stored 0 gives 1, and a stored 5 gives 6, which wraps
                // to 1, so at most five notifications from this receiver stay shown at once.
                notifyId++;
                if(notifyId > 5)
                {
                    notifyId = 1;
                }

                String launch = bundle.getString("launch");
                String mid = bundle.getString("mid");
                // A content-available key marks a silent push. It shows a timestamped notice with
                // number 0 and no added defaults, and the counter is not written back on this
                // path.
                if(bundle.getString("content-available") != null)
                {
                	Calendar now = Calendar.getInstance();

                    String msg = "Receive Silent Noti at " + DateFormat.format("yyyy/MM/dd,  E, kk:mm:ss", now);
                    showNotification(context, msg, 0, launch, mid, "", -1, notifyId);
                }
                else
                {
                    String msg = bundle.getString("alert");
                    // badge must hold a decimal integer. A missing or non-numeric value makes
                    // parseInt throw.
                    int number = Integer.parseInt(bundle.getString("badge"));
                    String soundName = bundle.getString("sound");
                    if (soundName != null && !soundName.equals(""))
                    {
                        sound = true;
                    }
                    // While Mine is active, the custom sound is dropped and only vibration is
                    // requested.
                    if ((Mine.getInstance() != null) && Mine.getInstance().isActive())
                    {
                        soundName = null;
                        sound = false;
                    }
                    Resources resources = context.getResources();
                    // 指定のサウンドがリソースに無ければ既定の通知音を鳴らす
                    if (sound && resources.getIdentifier(soundName, "raw", context.getPackageName()) == 0)
                    {
                    	soundName = null;
                    	showNotification(context, msg, number, launch, mid, soundName, Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notifyId);
                    }
                    else
                    {
                    	showNotification(context, msg, number, launch, mid, soundName, Notification.DEFAULT_VIBRATE, notifyId);
                    }
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putInt("NOTIFY_ID", notifyId);
                    // commit writes synchronously, so the next broadcast reads the updated id.
                    edit.commit();
                }
                break;
            }
        } while (true);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // A missing NoticeMessage reads as 0, so no notification is built until the value is set
        // to something other than 0.
        if (sharedPreferences.getInt("NoticeMessage", 0) == 0)
        {
            logMessage("message flag is false.");
        }
        else
        {
            ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
            // setComponent changes this same intent object, and handleNotification then reads its
            // extras.
            startWakefulService(context, intent.setComponent(comp));
            setResultCode(Activity.RESULT_OK);
            handleNotification(context, intent);
        }
    }
}
