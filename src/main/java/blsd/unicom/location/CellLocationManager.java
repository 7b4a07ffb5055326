package blsd.unicom.location;

import android.content.Context;

/**
 * 基站与Wifi定位
 */
public abstract class CellLocationManager {
	private double latitude;
	private double longitude;

	public CellLocationManager(Context context, CellInfoManager cellManager, WifiInfoManager wifiManager) {
	}

	public void start() {
	}

	public void stop() {
	}

	public double latitude() {
		return latitude;
	}

	public double longitude() {
		return longitude;
	}

	public abstract void onLocationChanged();
}
