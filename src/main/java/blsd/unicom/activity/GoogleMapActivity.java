/*
 * Shows a map centred on a target point taken from the starting Intent, with a labelled marker for
 * it and, when the sender passed a usable own position, a second marker for that. onCreate reads
 * the extras strestname, latlng ("lat,lng"), lat, lng and an optional addr, and turns coordinate
 * strings into GeoPoints through getPoint. The route button builds a directions URL from the two
 * positions and hands it to GooglemapPathActivity as the "mapurl" extra.
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import blsd.unicom.googlemap.PositionTextOverlay;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

/**
 * 地图：标出目标位置和我的位置，可查看从我的位置到目标的路线
 */
public class GoogleMapActivity extends MapActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.googlemap_page);

		Bundle bundle = getIntent().getExtras();
		final String strestname = bundle.getString("strestname");
		TextView t1 = (TextView) findViewById(R.id.t1);
		t1.setText(strestname);

		// 目标位置"纬度,经度"
		final String latlng = bundle.getString("latlng");
		String[] latlngArr = latlng.split(",");
		GeoPoint place = getPoint(latlngArr[0], latlngArr[1]);
		// 我的位置
		final String lat = bundle.getString("lat");
		final String lng = bundle.getString("lng");
		// The own position counts as known only when lat + lng is above zero, so "0" and "0" give
		// 0 and mean no position: no second marker and no route.
		final boolean hasMe = (Double.parseDouble(lat) + Double.parseDouble(lng)) > 0;

		MapView mapView = (MapView) findViewById(R.id.mapview);
		mapView.getController().setZoom(16);
		mapView.getController().setCenter(place);
		String addr = bundle.getString("addr");
		// An empty or absent addr leaves the label as the name alone; otherwise the address goes
		// on a second line, which PositionTextUtil draws as its own line.
		String text = (addr == null || "".equals(addr)) ? strestname : strestname + "\n" + addr;
		mapView.getOverlays().add(new PositionTextOverlay(place, this, text, R.drawable.sign_bg, R.drawable.poi_a, 1));
		if (hasMe) {
			mapView.getOverlays().add(new PositionTextOverlay(getPoint(lat, lng), this,
					getResources().getString(R.string.gmstart), R.drawable.sign_bg, R.drawable.poi_now, 0));
		}

		// 路线
		Button pathBtn = (Button) findViewById(R.id.showPathBtn);
		pathBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasMe) {
					Intent intent = new Intent(GoogleMapActivity.this, GooglemapPathActivity.class);
					intent.putExtra("mapurl", "http://maps.google.com/maps?saddr=" + lat + "," + lng
							+ "&daddr=" + latlng + "&hl=zh-cn");
					startActivity(intent);
				} else {
					Toast.makeText(GoogleMapActivity.this, R.string.noPath, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private static GeoPoint getPoint(String lat, String lng) {
		// Degrees are scaled by 1E6 and truncated to int, as GeoPoint takes microdegrees; for
		// example " 39.9" is trimmed and becomes 39900000.
		return new GeoPoint((int) (Double.parseDouble(lat.trim()) * 1E6), (int) (Double.parseDouble(lng.trim()) * 1E6));
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; false reports that the map shows no route.
		return false;
	}
}
