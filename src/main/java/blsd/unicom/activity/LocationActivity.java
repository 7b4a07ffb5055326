package blsd.unicom.activity;

import android.app.Activity;
import android.os.Bundle;

import blsd.unicom.location.CellInfoManager;
import blsd.unicom.location.CellLocationManager;
import blsd.unicom.location.WifiInfoManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The last fix is kept in static fields for other activities. They stay 0, 0 and null until the
 * first fix arrives.
 */
public class LocationActivity extends Activity {

	//经纬度、地址
	protected static double myLat = 0d;
	protected static double myLng = 0d;
	protected static String myAddress = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//基站信息管理器
		CellInfoManager cellManager = new CellInfoManager(this);
		//Wifi信息管理器
		WifiInfoManager wifiManager = new WifiInfoManager(this);

		CellLocationManager locationManager = new CellLocationManager(this, cellManager, wifiManager) {
			//重写
			@Override
			public void onLocationChanged() {
				//经纬度
				myLat = this.latitude();
				myLng = this.longitude();
				//地址
				myAddress = geocodeAddr(myLat,myLng);
				//停止定位
				this.stop();
			}
		};

		locationManager.start();

	}

	private String geocodeAddr(double latitude, double longitude) {
		final String link = getResources().getString(R.string.geocodeUrl) + "?output=csv&hl=CN&key=abcdef&q=%s,%s";


		// %s formats the doubles with Double.toString, e.g. 39.9 and 116.4 give "q=39.9,116.4".
		String url = String.format(link, latitude, longitude);

		String addr = "";
		URL myURL = null;

		try {
			myURL = new URL(url);
		} catch (MalformedURLException e) {
			// Results: null means the request failed, "" means no usable address, anything else is
			// the address.
			return null;
		}

		try {
			URLConnection conn = myURL.openConnection();

			if (conn != null) {
				InputStreamReader insr = new InputStreamReader(conn
						.getInputStream(), "UTF-8");
				BufferedReader br = new BufferedReader(insr);
				String data = null;

				// Only the first reply line is read. Field 0 must be "200", and field 2 is the
				// rest of the line, the address with its own commas and quotes stripped, e.g.
				// 200,6,"Main St, Town" gives Main St, Town.
				if ((data = br.readLine()) != null) {
					String[] retList = data.split(",", 3);

					if (retList.length > 2 && "200".equals(retList[0])) {
						addr = retList[2].replace("\"", "");
					} else {
						addr = "";
					}
				}

				insr.close();
			}
		} catch (IOException e) {
			addr = null;
		}
		return addr;
	}

}
