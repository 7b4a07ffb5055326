/*
 * Posts a status-bar notification whose tap opens NotificationDetailsActivity, carrying the id,
 * API key, title, message and URI as extras with the same names DpnStartService broadcasts.
 */
package blsd.unicom.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import blsd.unicom.activity.NotificationDetailsActivity;
import blsd.unicom.activity.R;

/**
 * 通知栏消息：点击打开NotificationDetailsActivity
 */
public class Notifier {
	private Context context;

	public Notifier(Context context) {
		this.context = context;
	}

	public void notify(String notificationId, String apiKey, String title, String message, String uri) {
		Intent intent = new Intent(context, NotificationDetailsActivity.class);
		intent.putExtra("NOTIFICATION_ID", notificationId);
		intent.putExtra("NOTIFICATION_API_KEY", apiKey);
		intent.putExtra("NOTIFICATION_TITLE", title);
		intent.putExtra("NOTIFICATION_MESSAGE", message);
		intent.putExtra("NOTIFICATION_URI", uri);
		// Needed because context need not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 每条通知一个请求码，各自带自己的内容
		int requestCode = notificationId == null ? 0 : notificationId.hashCode();
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(title)
				.setContentText(message)
				.setTicker(title)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(requestCode, notification);
	}
}
