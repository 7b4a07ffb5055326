/*
 * Started service. Each start runs poll on a new thread and then calls stopSelf(startId). poll
 * reads apiKey from a raw properties file and gets the device id, then requests the push URL. Each
 * non-empty reply line becomes a map of decoded fields, which is broadcast inside this package as
 * SHOW_NOTIFICATION.
 */
package blsd.unicom.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import blsd.unicom.activity.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 定时启动的推送服务：每次启动时在工作线程中向推送服务器（R.string.dpnManagerUrl）取回本设备
 * 未读的通知，逐条以SHOW_NOTIFICATION广播出去，然后停止自己
 */
public class DpnStartService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread() {
			@Override
			public void run() {
				try {
					poll();
				} catch (Exception e) {
					// 取不到通知时下次再取
				} finally {
					// In finally, so failures also stop the service; with startId it stops only
					// when no newer start has arrived.
					stopSelf(startId);
				}
			}
		}.start();
		// The service is not restarted after the system kills it.
		return START_NOT_STICKY;
	}

	/**
	 * 每行一条通知：id、title、message、uri，以URL编码的"键=值"用&连接
	 */
	private void poll() throws Exception {
		Properties settings = new Properties();
		InputStream in = getResources().openRawResource(R.raw.androidpn);
		settings.load(in);
		in.close();
		// An absent key gives an empty string, which is still sent.
		String apiKey = settings.getProperty("apiKey", "");
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();

		String url = getResources().getString(R.string.dpnManagerUrl) + "?device_idef="
				+ URLEncoder.encode(deviceId == null ? "" : deviceId, "UTF-8") + "&apiKey=" + URLEncoder.encode(apiKey, "UTF-8");
		BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.length() == 0) {
				continue;
			}
			Map<String, String> notice = new HashMap<String, String>();
			for (String pair : line.split("&")) {
				int eq = pair.indexOf('=');
				// Pairs with no '=' or an empty key are skipped; keys are used as they are and
				// only values are URL-decoded.
				if (eq > 0) {
					notice.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			// The action is built from this class's package name followed by ".SHOW_NOTIFICATION".
			Intent show = new Intent(getClass().getPackage().getName() + ".SHOW_NOTIFICATION");
			// Restricts delivery to receivers in this app; fields missing from a line arrive as
			// null extras.
			show.setPackage(getPackageName());
			show.putExtra("NOTIFICATION_ID", notice.get("id"));
			show.putExtra("NOTIFICATION_API_KEY", apiKey);
			show.putExtra("NOTIFICATION_TITLE", notice.get("title"));
			show.putExtra("NOTIFICATION_MESSAGE", notice.get("message"));
			show.putExtra("NOTIFICATION_URI", notice.get("uri"));
			sendBroadcast(show);
		}
		reader.close();
	}
}
