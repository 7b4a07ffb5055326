package blsd.unicom.push;

import android.content.Context;

/**
 * 通知栏消息
 */
public class Notifier {
	private Context context;

	public Notifier(Context context) {
		this.context = context;
	}

	public void notify(String notificationId, String apiKey, String title, String message, String uri) {
	}
}
