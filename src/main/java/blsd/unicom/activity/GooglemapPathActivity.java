package blsd.unicom.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * 地图路线
 */
public class GooglemapPathActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.googlemap_path_page);
	}
}
