/*
 * Lists the access points in the last scan results as "BSSID,level" strings for
 * CellLocationManager. The list is empty when there are no results or when a SecurityException
 * occurs.
 */
package blsd.unicom.location;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Wifi信息管理器：读取可见的无线接入点
 */
public class WifiInfoManager {
	private Context context;

	public WifiInfoManager(Context context) {
		this.context = context;
	}

	/**
	 * 接入点列表，每项为"mac,信号强度"；读不到时为空
	 */
	public List<String> accessPoints() {
		List<String> points = new ArrayList<String>();
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			List<ScanResult> results = wm.getScanResults();
			if (results != null) {
				for (ScanResult result : results) {
					points.add(result.BSSID + "," + result.level);
				}
			}
		} catch (SecurityException e) {
			// 没有权限
		}
		return points;
	}
}
