/*
 * Shows a store's images one at a time with arrow buttons and an "n/total" counter. The list comes
 * either from XML in the launch extras, parsed at once, or, when that is missing or empty, from a
 * worker thread that first tries getLocalDataList and then contacts the server, with the handler
 * reading the server message only if no local list was found. setData draws the current image and
 * the arrows; LRClickListener steps the index and keeps the arrow states in step with it. Tapping
 * the image area returns to MayfairActivity with the list as XML.
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import blsd.unicom.util.KeyValueBean;
import blsd.unicom.util.PullXmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 美方类别展示
 * 
 * 
 */
public class MayfairTypeActivity extends CommonActivity {

	/**
	 * Gray arrows are the inactive look shown at either end of the list; only the plain ones get
	 * click listeners.
	 */
	private ImageView leftGrayview;// 左边

	private ImageView rightGrayview;// 右边

	private ImageView leftView;// 左边

	private ImageView rightView;// 右边

	private List<Map<String, Object>> dataList = null;// 基本数据集合

	private int id = 0;// 当前项的索引

	private ImageView iv = null;// ImageView

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mayfair_type_page);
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
			progress.dismiss();
		}
	}

	/**
	 * Activity恢复
	 */
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		id = savedState.getInt("id");
	}

	/**
	 * 初始化
	 */
	private void initview() {
		Bundle bundle = this.getIntent().getExtras();
		final String idobject = bundle.getString("idobject");
		final String idobjtype = bundle.getString("idobjtype");
		String xml = bundle.getString("xml");
		id = bundle.getInt("id");

		// XML handed over by MayfairActivity avoids any loading.
		if (xml != null && !xml.equals("")) {
			dataList = PullXmlUtil.getXmlForList(xml, "StoreDetail");
			setData();
		} else {
			showPD(this);
			final Handler msgHandle = new Handler() {

				public void handleMessage(Message msg) {
					// A list found locally by the worker thread takes priority over the server
					// message.
					if (dataList == null) {

						dataList = getMinaDataList(msg);
					}
					setData();// 将数据添加到UI上面！
					progress.dismiss();
					super.handleMessage(msg);
				}
			};

			// 开启加载数据的线程
			new Thread() {
				public void run() {
					if (dataList == null) {
						List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
						listparam.add(getParam("idobject", idobject));
						listparam.add(getIdSource());
						listparam.add(getIdlangid());
						listparam.add(getIdcity());

						listparam.add(getParam("idobjtype", idobjtype));
						// The local list is stored first, yet the server is still contacted;
						// msgHandle is handed to conMinaServer, and the message it receives
						// triggers setData and dismisses the progress dialog.
						dataList = getLocalDataList("StoreDetail",
								"viewImgList", listparam);
						conMinaServer("StoreDetail", "viewImgList", listparam,
								msgHandle);
					}
				}
			}.start();
		}
	}

	/**
	 * 显示图片
	 */
	private void setData() {
		if (dataList != null) {
			iv = (ImageView) findViewById(R.id.imageView);
			String url = ((String) dataList.get(id).get("img")).replace("_si",
					"_mi");
			showImage(url, iv);
			TextView clickView = (TextView) findViewById(R.id.clickview);
			clickView.setOnClickListener(new ImageClickListener());
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
			// Alpha 150 of 255 makes the bar background about 59% opaque; the arrows get the same
			// value below.
			rl.getBackground().setAlpha(150);

			leftView = (ImageView) findViewById(R.id.left);
			rightView = (ImageView) findViewById(R.id.right);
			leftGrayview = (ImageView) findViewById(R.id.leftGray);
			rightGrayview = (ImageView) findViewById(R.id.rightGray);

			// Arrow states: right active when there is more than one image, left active past the
			// first, right grayed again on the last. E.g. three images with id 2 give an active
			// left arrow, a gray right arrow and the title "3/3".
			if (dataList.size() > 1) {
				rightView.setVisibility(View.VISIBLE);
				rightGrayview.setVisibility(View.GONE);
			}
			if (id > 0) {
				leftGrayview.setVisibility(View.GONE);
				leftView.setVisibility(View.VISIBLE);
			}
			if (id == dataList.size() - 1) {
				rightView.setVisibility(View.GONE);
				rightGrayview.setVisibility(View.VISIBLE);
			}

			leftView.setOnClickListener(new LRClickListener("left"));
			rightView.setOnClickListener(new LRClickListener("right"));
			leftView.setAlpha(150);
			rightView.setAlpha(150);

			TextView tvTitle = (TextView) findViewById(R.id.t1);
			tvTitle.setText((id + 1) + "/" + dataList.size());
		}
	}

	/**
	 * 左右滑动右滑
	 */
	private void setRightImage() {
		// 获取图片的URL
		final String url = ((String) dataList.get(id).get("img")).replace("_si",
				"_mi");

		// The counter is updated together with the image, after the download when one is needed.
		final TextView tvTitle = (TextView) findViewById(R.id.t1);

		// 根据URL找到图片,检查图片是否已经保存在本地
		if (filePathName(url) == null) {
			// 根据progress的状态决定是否重新初始化progress
			if (progress == null) {
				showPD(this);
			} else if (!progress.isShowing()) {
				progress.show();
			}

			final Handler msgHandle = new Handler() {
				public void handleMessage(Message msg) {
					tvTitle.setText((id + 1) + "/" + dataList.size());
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
					Message msg = new Message();
					msgHandle.sendMessage(msg);
				}
			}.start();
		} else {
			tvTitle.setText((id + 1) + "/" + dataList.size());
			showImage(url, iv);
		}
	}

	private class ImageClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("id", id);
			bundle.putString("xml",
					PullXmlUtil.getListForXml(dataList, "StoreDetail"));
			intent.putExtras(bundle);
			intent.setClass(MayfairTypeActivity.this, MayfairActivity.class);
			// Plain startActivity followed by finish, so the two screens replace each other.
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			finish();
		}
	}

	/**
	 * 左右按钮点击
	 */
	private class LRClickListener implements View.OnClickListener {

		String param = "";

		public LRClickListener(String param) {
			this.param = param;
		}

		@Override
		public void onClick(View v) {
			if (param.equals("left")) {
				if (id > 0) {
					id--;
					// Moving back shows the image directly, without the local-file check used when
					// moving forward.
					String url = ((String) dataList.get(id).get("img"))
							.replace("_si", "_mi");
					showImage(url, iv);
					TextView tvTitle = (TextView) findViewById(R.id.t1);
					tvTitle.setText((id + 1) + "/" + dataList.size());
					// Reaching the first image grays the left arrow; leaving the last image (id
					// now size-2, e.g. 2 with 4 items) makes the right arrow active again.
					if (id == 0) {
						leftGrayview.setVisibility(View.VISIBLE);
						leftView.setVisibility(View.GONE);
					}
					if (id == dataList.size() - 2) {
						rightView.setVisibility(View.VISIBLE);
						rightGrayview.setVisibility(View.GONE);
					}
				}
			} else {
				if (id < dataList.size() - 1) {
					id++;
					setRightImage();
					// An id of 1 means the first image was just left, so the left arrow becomes
					// active; reaching the last image grays the right arrow.
					if (id == 1) {
						leftGrayview.setVisibility(View.GONE);
						leftView.setVisibility(View.VISIBLE);
					}
					if (id == dataList.size() - 1) {
						rightView.setVisibility(View.GONE);
						rightGrayview.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
}
