/*
 * Background worker started by GcmBroadcastReceiver for each GCM message. It logs send errors,
 * deleted-message notices and normal messages by type, then releases the wake lock the receiver
 * took.
 */
package com.calvotor.bravemine;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calvotor.pnote.PnoteUtil;

public class GCMIntentService extends IntentService
{
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if(!extras.isEmpty())
		{
			if("send_error".equals(messageType))
			{
				Log.d("Pnote", "messageType: " + messageType + ",body:" + extras.toString());
			}
			else if("deleted_messages".equals(messageType))
			{
				Log.d("Pnote", "messageType: " + messageType + ",body:" + extras.toString());
			}
			else if("gcm".equals(messageType))
			{
				Log.d("Pnote", "messageType: " + messageType + ",body:" + extras.toString());
			}
		}
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
    /**
     * IntentService uses the sender id as its name, and that name labels its worker thread.
     */
    public GCMIntentService() { super(PnoteUtil.getSenderId()); }
}
