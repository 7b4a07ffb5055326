/*
 * Shows a full-screen page that loads the "mapurl" extra into a WebView, under the fixed path
 * title; GoogleMapActivity is the screen in this code that starts it, with a route URL.
 */
package blsd.unicom.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * 地图路线：在网页中显示"mapurl"
 */
public class GooglemapPathActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.googlemap_path_page);
		TextView t1 = (TextView) findViewById(R.id.t1);
		t1.setText(R.string.path);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl(getIntent().getExtras().getString("mapurl"));
	}
}
