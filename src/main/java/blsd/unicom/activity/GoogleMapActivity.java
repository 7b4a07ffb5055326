package blsd.unicom.activity;

import android.os.Bundle;
import android.view.Window;

import com.google.android.maps.MapActivity;

/**
 * 地图
 */
public class GoogleMapActivity extends MapActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.googlemap_page);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
