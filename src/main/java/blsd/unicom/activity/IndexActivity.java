/*
 * Home screen that wires five text entries to five screens. ENTRY_IDS, ENTRY_CLASSES and the
 * indexArr string array are matched by position, so entry i gets the label indexArr[i] and opens
 * ENTRY_CLASSES[i] with that label as its "title" extra. Back exits the whole app through exitApp
 * rather than only closing this screen.
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * 首页：排行榜、本周推荐、最新优惠、生活贴士、旅游线路五个入口
 */
public class IndexActivity extends CommonActivity {

	// 各入口控件与其打开的界面，顺序与indexArr相同
	private static final int[] ENTRY_IDS = { R.id.phbId, R.id.bztuijianId, R.id.zxyouhuiId,
			R.id.yshtieshiId, R.id.lyxlId };
	/**
	 * Must keep the same length and order as ENTRY_IDS, since loadLayout indexes both with the
	 * same i; indexArr must hold at least as many labels.
	 */
	private static final Class<?>[] ENTRY_CLASSES = { TopActivity.class, RecommendActivity.class,
			OfferTypeActivity.class, TipsActivity.class, TravelActivity.class };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadLayout();
	}

	public void loadLayout() {
		setContentView(R.layout.index_page);
		TextView t1 = (TextView) findViewById(R.id.t1);
		t1.setText(getResources().getStringArray(R.array.typeArr)[0]);

		String[] indexArr = getResources().getStringArray(R.array.indexArr);
		for (int i = 0; i < ENTRY_IDS.length; i++) {
			TextView entry = (TextView) findViewById(ENTRY_IDS[i]);
			entry.setText(indexArr[i]);
			entry.setOnClickListener(new ItemClickListener(indexArr[i], ENTRY_CLASSES[i]));
		}
	}

	private class ItemClickListener implements View.OnClickListener {
		private String title;
		private Class<?> target;

		private ItemClickListener(String title, Class<?> target) {
			this.title = title;
			this.target = target;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IndexActivity.this, target);
			intent.putExtra("title", title);
			// The fade transition is applied only when CommonActivity's startActivity(Intent,
			// Activity) returns true.
			if (startActivity(intent, IndexActivity.this)) {
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// A repeat count of 0 stops a held key from calling exitApp again and again; any other key
		// returns false and is left unhandled here.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exitApp();
			flag = true;
		}
		return flag;
	}
}
