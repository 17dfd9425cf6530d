/*
 * Stand-in for the support library's notification builder under its shrunk name "af": the
 * setters LocalNotificationReceiver calls, handing on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class af {
	private final Notification.Builder builder;

	public af(Context context) {
		builder = new Notification.Builder(context);
	}

	/** content title */
	public af a(CharSequence title) { builder.setContentTitle(title); return this; }

	/** content text */
	public af b(CharSequence text) { builder.setContentText(text); return this; }

	/** ticker */
	public af c(CharSequence ticker) { builder.setTicker(ticker); return this; }

	/** small icon */
	public af a(int icon) { builder.setSmallIcon(icon); return this; }

	/** auto cancel */
	public af a(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

	/** defaults */
	public af b(int defaults) { builder.setDefaults(defaults); return this; }

	/** sound */
	public af a(Uri sound) { builder.setSound(sound); return this; }

	/** content intent */
	public af a(PendingIntent intent) { builder.setContentIntent(intent); return this; }

	/** build */
	public Notification a() { return builder.build(); }
}
