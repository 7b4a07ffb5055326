/*
 * Turns a broadcast whose action is this class's package name plus ".SHOW_NOTIFICATION" into a
 * Notifier call carrying the id, API key, title, message and URI extras. Other actions are
 * ignored.
 */
package blsd.unicom.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import blsd.unicom.activity.R;

/**
 * Broadcast receiver that handles Androidpn notification.
 */
public final class NotificationReceiver extends BroadcastReceiver {

	public NotificationReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// For this class, the expected action is "blsd.unicom.push.SHOW_NOTIFICATION".
		String packageName = getClass().getPackage().getName();
		
		// Intent handler.
		if ((packageName + ".SHOW_NOTIFICATION").equals(action)) {

			String notificationId = intent.getStringExtra("NOTIFICATION_ID");
			String notificationApiKey = intent.getStringExtra("NOTIFICATION_API_KEY");
			String notificationTitle = intent.getStringExtra("NOTIFICATION_TITLE");
			String notificationMessage = intent.getStringExtra("NOTIFICATION_MESSAGE");
			String notificationUri = intent.getStringExtra("NOTIFICATION_URI");
			// Only an empty title is replaced by the app name plus the push hint. A missing extra
			// stays null, because "".equals(null) is false.
			if ("".equals(notificationTitle)) {
				notificationTitle = context.getResources().getString(R.string.app_name) + context.getResources().getString(R.string.pushhint);
			}
			
			Notifier notifier = new Notifier(context);
			notifier.notify(notificationId, notificationApiKey,
					notificationTitle, notificationMessage, notificationUri);
		}

	}

}
