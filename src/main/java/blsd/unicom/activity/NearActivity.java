package blsd.unicom.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * 周边
 */
public class NearActivity extends CommonActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadLayout();
	}

	public void loadLayout() {
		setContentView(R.layout.near_page);
		TextView t1 = (TextView) findViewById(R.id.t1);
		t1.setText(getResources().getStringArray(R.array.typeArr)[1]);
	}
}
