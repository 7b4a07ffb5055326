/*
 * Abstract positioning client: a subclass implements onLocationChanged and reads latitude() and
 * longitude() inside it. start gathers cells and access points on the caller's thread, then a
 * worker thread sends them to the service and parses the first reply line. stop only stops a later
 * reply from being delivered.
 */
package blsd.unicom.location;

import android.content.Context;

import blsd.unicom.activity.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * 基站与Wifi定位：在工作线程中把基站和接入点发给定位服务（R.string.loactionAddress），
 * 得到"纬度,经度"后回调onLocationChanged()
 */
public abstract class CellLocationManager {
	private Context context;
	private CellInfoManager cellManager;
	private WifiInfoManager wifiManager;
	/**
	 * volatile so the worker thread sees a stop() made on another thread.
	 */
	private volatile boolean stopped = false;
	/**
	 * Written by the worker thread; they stay 0 until the first successful reply.
	 */
	private double latitude;
	private double longitude;

	public CellLocationManager(Context context, CellInfoManager cellManager, WifiInfoManager wifiManager) {
		this.context = context;
		this.cellManager = cellManager;
		this.wifiManager = wifiManager;
	}

	public void start() {
		stopped = false;
		final List<String> cells = cellManager.cellTowers();
		final List<String> wifis = wifiManager.accessPoints();
		// With nothing to send, no request is made and no callback follows.
		if (cells.isEmpty() && wifis.isEmpty()) {
			return;
		}
		final String address = context.getResources().getString(R.string.loactionAddress);
		new Thread() {
			@Override
			public void run() {
				try {
					// Each list is joined with ";" and then URL-encoded; for example towers "a"
					// and "b" become "a;b".
					String url = address + "?cells=" + URLEncoder.encode(joinItems(cells), "UTF-8")
							+ "&wifis=" + URLEncoder.encode(joinItems(wifis), "UTF-8");
					BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
					String line = reader.readLine();
					reader.close();
					// The line needs a comma after its first character, and a stop() called before
					// the reply suppresses the update.
					if (line != null && line.indexOf(',') > 0 && !stopped) {
						String[] latlng = line.split(",");
						latitude = Double.parseDouble(latlng[0].trim());
						longitude = Double.parseDouble(latlng[1].trim());
						// Runs on the worker thread, not the main thread.
						onLocationChanged();
					}
				} catch (Exception e) {
					// 定位失败时位置不变
				}
			}
		}.start();
	}

	private static String joinItems(List<String> items) {
		StringBuilder joined = new StringBuilder();
		for (String item : items) {
			joined.append(joined.length() > 0 ? ";" : "").append(item);
		}
		return joined.toString();
	}

	public void stop() {
		stopped = true;
	}

	public double latitude() {
		return latitude;
	}

	public double longitude() {
		return longitude;
	}

	public abstract void onLocationChanged();
}
