/*
 * Shows one store-detail image at full size and lets the user swipe through the list. The XML
 * passed in the launch extras is parsed on a worker thread into dataList; a handler created on the
 * UI thread then calls setData, which shows the image for the current index and wires the click
 * and swipe listeners. Swiping left moves forward, downloading the image first when filePathName
 * finds no local copy; swiping right moves back. Tapping the overlay turns the list back into XML
 * and opens MayfairTypeActivity at the same index, closing this screen.
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import blsd.unicom.util.PullXmlUtil;

import java.util.List;
import java.util.Map;

/**
 * 美方
 * 
 * 
 */
public class MayfairActivity extends CommonActivity {

	private List<Map<String, Object>> dataList = null;// 基本数据集合

	private ImageView iv;// 显示图片的ImageView

	/**
	 * Index into dataList; starts from the "id" extra and survives recreation through the saved
	 * state.
	 */
	private int id = 0;// 当前项的索引

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mayfair_page);

		// 初始化画面
		initview();
	}

	/**
	 * Activity保存
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("id", id);
		// 如果在执行,去掉进度栏
		if (progress != null && progress.isShowing()) {
			// The progress dialog is dismissed so it is not left showing while the activity is
			// rebuilt.
			progress.dismiss();
		}
	}

	/**
	 * Activity恢复
	 */
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		// This runs after onCreate, so the saved index replaces the one read from the launch
		// extras.
		id = savedState.getInt("id");
	}

	/**
	 * 初始化
	 */
	private void initview() {
		Bundle bundle = this.getIntent().getExtras();
		// Requires launch extras with "id" and "xml"; a null bundle would fail here.
		id = bundle.getInt("id");
		final String xml = bundle.getString("xml");

		// Created on the UI thread, so setData runs there once the worker thread has filled
		// dataList.
		final Handler msgHandle = new Handler() {

			public void handleMessage(Message msg) {
				setData();
				super.handleMessage(msg);
			}
		};
		// 开启解析数据的线程
		new Thread() {
			public void run() {
				dataList = PullXmlUtil.getXmlForList(xml, "StoreDetail");
				// 发消息
				Message msg = new Message();
				msgHandle.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 显示图片
	 */
	private void setData() {
		if (dataList != null) {
			// 获取放图片的容器控件
			iv = (ImageView) findViewById(R.id.imageView);
			// The URL shown uses "_mi" where the list entry has "_si", e.g. "p_si.jpg" becomes
			// "p_mi.jpg".
			String url = ((String) dataList.get(id).get("img")).replace("_si",
					"_mi");
			showImage(url, iv);
			TextView clickView = (TextView) findViewById(R.id.clickview);
			clickView.setOnClickListener(new ImageClickListener());
			iv.setOnTouchListener(new MoveTouchListener());
			// Long-clickable makes the view consume the down event even though the gesture
			// listener returns false, so later move and up events still reach the detector and
			// flings are recognised.
			iv.setLongClickable(true);
		}
	}

	/**
	 * 右滑
	 */
	private void setRightImage() {
		// 获取图片的URL
		final String url = ((String) dataList.get(id).get("img")).replace("_si",
				"_mi");

		// 根据URL找到图片,检查图片是否已经保存在本地
		if (filePathName(url) == null) {
			// 根据progress的状态决定是否重新初始化progress
			if (progress == null) {
				// showPD creates the dialog on first use; later calls reuse it.
				showPD(this);
			} else if (!progress.isShowing()) {
				progress.show();
			}

			final Handler msgHandle = new Handler() {
				public void handleMessage(Message msg) {
					showImage(url, iv);

					// 如果在执行,去掉进度栏
					if (progress != null && progress.isShowing()) {
						progress.dismiss();
					}
					super.handleMessage(msg);
				}
			};

			new Thread() {
				public void run() {
					downLoadImg(url);
					// 发消息
					msgHandle.sendEmptyMessage(1);
				}
			}.start();
		} else {
			showImage(url, iv);
		}
	}

	private class ImageClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("id", id);
			// The list travels as XML so MayfairTypeActivity can parse it directly and skip its
			// own loading.
			bundle.putString("xml",
					PullXmlUtil.getListForXml(dataList, "StoreDetail"));
			intent.putExtras(bundle);
			intent.setClass(MayfairActivity.this, MayfairTypeActivity.class);
			startActivity(intent, MayfairActivity.this);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			// Finishing makes the two screens replace each other instead of stacking.
			finish();
		}
	}

	/*********************************************************** 左右滑动 *****************************************************************/
	public class MoveTouchListener implements View.OnTouchListener,
			GestureDetector.OnGestureListener {
		/**
		 * this is the listener itself, which implements OnGestureListener.
		 */
		GestureDetector mGestureDetector = new GestureDetector(this);
		private static final int FLING_MIN_DISTANCE = 50;
		private static final int FLING_MIN_VELOCITY = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// A leftward fling over 50 px, e.g. from x=300 to x=200, moves to the next image; with
			// a minimum velocity of 0 any nonzero horizontal speed counts. Rightward flings move
			// back and reuse setData, which also reattaches the listeners.
			if (((e1.getX() - e2.getX() > FLING_MIN_DISTANCE)
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY)) {
				if (id < dataList.size() - 1) {
					id++;
					setRightImage();
				}
			} else if ((e2.getX() - e1.getX() > FLING_MIN_DISTANCE)
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				if (id > 0) {
					id--;
					setData();
				}
			}
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}
}
