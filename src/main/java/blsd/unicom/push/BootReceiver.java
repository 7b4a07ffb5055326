/*
 * Toasts the action of every broadcast it receives. For package removal, it builds a UTF-8 form
 * POST carrying the device id and package name and sends it on a worker thread. For any other
 * action, it replaces the repeating alarm that starts DpnStartService. Exceptions raised while
 * preparing either branch are caught and shown as toasts.
 */
package blsd.unicom.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import blsd.unicom.activity.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * On package removal, reports the device to the manager server; on any other
 * broadcast, schedules DpnStartService to run periodically.
 */
public class BootReceiver extends BroadcastReceiver {

	public BootReceiver() {

	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		Toast.makeText(context, intent.getAction(), Toast.LENGTH_SHORT).show();
		
		try {
			if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
				final HttpPost httpRequest = new HttpPost(context.getResources().getString(R.string.dpnManagerUrl));
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// getDeviceId requires the READ_PHONE_STATE permission. Without it, the call
				// throws, and the outer catch shows the error.
				params.add(new BasicNameValuePair("device_idef", tm.getDeviceId()));
				params.add(new BasicNameValuePair("device_url", context.getPackageName()));
				params.add(new BasicNameValuePair("softwarename", ""));
				params.add(new BasicNameValuePair("devide_code", ""));
				httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				// Posts the device report on a thread of its own: the receiver runs on the main
				// thread, where network access throws. A failure is toasted there, as below.
				new Thread() {
					public void run() {
						try {
							new DefaultHttpClient().execute(httpRequest);
						} catch (final Exception e) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}.start();
			} else {
				// Same context, request code 0 and the same target intent yield a matching
				// PendingIntent on every broadcast. The cancel below therefore removes the earlier
				// alarm, and repeated broadcasts do not stack alarms.
				PendingIntent mAlarmSender = PendingIntent.getService(context, 0, new Intent(context, DpnStartService.class), 0);
				// elapsedRealtime matches the ELAPSED_REALTIME_WAKEUP clock, so this start time is
				// now on that clock.
				long firstTime = SystemClock.elapsedRealtime();
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				am.cancel(mAlarmSender);
				// 立即开始监控，然后每隔5分钟执行一次
				am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 5 * 60 * 1000, mAlarmSender);
			}
		} catch (Exception e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

}
