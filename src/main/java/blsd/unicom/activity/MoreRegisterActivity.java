package blsd.unicom.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * 更多-注册界面
 */
public class MoreRegisterActivity extends CommonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_register);
		TextView t1 = (TextView) findViewById(R.id.t1);
		t1.setText(getResources().getString(R.string.more_regist));
	}
}
