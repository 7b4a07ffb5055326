package blsd.unicom.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * 旅游线路列表
 */
public class LineActivity extends CommonActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.line_page);
		TextView t1 = (TextView) findViewById(R.id.t1);
		t1.setText(getIntent().getExtras().getString("title"));
	}
}
