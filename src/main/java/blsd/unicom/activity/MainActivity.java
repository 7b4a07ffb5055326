/*
 * Builds the app's bottom tab bar: one tab per entry of the typeArr string array, each hosting a
 * child activity through the local activity manager, with each tab's indicator redrawn as an
 * icon-over-label view. Launch extras can pick the starting tab ("tagIndx") and, with "obj", swap
 * that tab's activity for another class in the same package, which then receives the whole bundle.
 * Styling runs in two steps: setStyle paints the tab background, then updateWidgetView rebuilds
 * the tab's content through composeLayout. On every tab change all tabs are restyled and the newly
 * shown activity is asked to reload its layout, with a network check first on the favorites tab.
 */
package blsd.unicom.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * MAINActivity
 * 
 */
public class MainActivity extends TabActivity {

	Intent intent;
	public TabHost tHost;
	private TabWidget tWidget;

	/**
	 * Indexed by tab position and sized for five tabs, so composeLayout needs an index below 5.
	 */
	private int[] imgArr = new int[5];// 底部图片
	private int[] imgSelArr = new int[5];// 底部选中的图片

	private String[] tabArr = null;//名称

	/**
	 * Pixels per dp, used to turn the 65dp tab height into pixels.
	 */
	float scale = 0.0f;// DPI

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		scale = getResources().getDisplayMetrics().density;// 初始化dpi

		tHost = this.getTabHost();

		tWidget = this.getTabWidget();

		// 初始化图片(常态,选中)
		setImgInfo();

		// 初始化名称
		tabArr = getResources().getStringArray(R.array.typeArr);

		// 启动下的Intent
		Bundle bundle = this.getIntent().getExtras();
		// Without extras the first tab is shown and every tab uses its default activity.
		int tagIndx = 0;// 标签索引
		String obj = null;// 具体目标
		if (bundle != null) {
			tagIndx = bundle.getInt("tagIndx");
			obj = bundle.getString("obj");
		}

		// 重置标签设置
		tHost.clearAllTabs();
		// 按顺序加入各Activity
		for (int i = 0; i < tabArr.length; i++) {

			intent = new Intent();
			tHost.setup(getLocalActivityManager());


			// The requested tab receives all launch extras, and its class comes from obj instead
			// of the defaults below; if obj names no class in this package, setIntent only prints
			// the exception and the intent gets no class.
			if (bundle != null && i == tagIndx) {
				intent.putExtras(bundle);
				setIntent(intent, obj);
			} else if (i == 0) {
				// 首页
				intent.setClass(this, IndexActivity.class);
			} else if (i == 1) {
				// 鄰近活動
				intent.setClass(this, NearActivity.class);
			} else if (i == 2) {
				// 美食搜索
				intent.setClass(this, SearchActivity.class);
			} else if (i == 3) {
				// 我的收藏
				intent.setClass(this, FavoriteActivity.class);
			} else if (i == 4) {
				// 更多功能
				intent.setClass(this, MoreActivity.class);
			}

			

			// 底部集合
			String tabStr = getResources().getStringArray(R.array.typeArr)[i];
			// 底部标签显示内容
			String nullStr = getResources().getString(R.string.nullStr);
			// The tag is the tab's name and the indicator text is nullStr, because the visible
			// indicator content is replaced by updateWidgetView afterwards.
			tHost.addTab(tHost.newTabSpec(tabStr).setIndicator(nullStr)
					.setContent(intent));

			// Converts 65dp to pixels with rounding: at density 1.5, 65*1.5+0.5 = 98.0, giving 98
			// px.
			tWidget.getChildAt(i).getLayoutParams().height = (int) (65 * scale + 0.5f);
		}

		// 设定启动活动
		tHost.setCurrentTab(tagIndx);

		// 下方用空白区域补足不足的部分
		tHost.setPadding(
				tHost.getPaddingLeft(),
				tHost.getPaddingTop(),
				tHost.getPaddingRight(),
				tHost.getPaddingBottom() - 5);

		// Runs after setCurrentTab so the start tab gets the selected look; the change listener is
		// only attached below, so this loop is what styles the tabs at startup.
		for (int i = 0; i < tWidget.getChildCount(); i++) {
			// 背景图片状态检索
			if (i == tagIndx) {
				setStyle(i, true);
			} else {
				setStyle(i, false);
			}
		}

		// 底部标签各自动作
		tHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// The class name guards each cast below: a tab launched with obj may host an
				// activity other than its default, and then no reload is attempted.
				String className = getCurrentActivity().getClass().getName();
				// 获取Context
				Context context = getWindow().getContext();
				for (int i = 0; i < tWidget.getChildCount(); i++) {
					if (tHost.getCurrentTab() == i) {
						setStyle(i, true);

						if (i == 0) {
							// 首页

							if (className.endsWith("IndexActivity")) {
								IndexActivity activity = (IndexActivity) getCurrentActivity();
								activity.loadLayout();
							}

						} else if (i == 1) {
							// 鄰近活動
							if (className.endsWith("NearActivity")) {
								NearActivity activity = (NearActivity) getCurrentActivity();
								activity.loadLayout();
							}
						} else if (i == 2) {
							// 美食搜索
							if (className.endsWith("SearchActivity")) {
								SearchActivity activity = (SearchActivity) getCurrentActivity();
								activity.loadLayout();
							}
						} else if (i == 3) {
							// 我的收藏
							if (className.endsWith("FavoriteActivity")) {
								// Without a network the favorites activity shows its offline state
								// and an alert is displayed instead of loading.
								FavoriteActivity activity = (FavoriteActivity) getCurrentActivity();
								// 判断网络环境
								if (isNetworkAvailable(context)) {
									activity.loadLayout();
								} else {
									activity.isNetworkAvailableShow();
									showDialog();
								}
							}
						} else if (i == 4) {
							// 更多功能
							if (className.endsWith("MoreActivity")) {
								MoreActivity activity = (MoreActivity) getCurrentActivity();
								activity.loadLayout();
							}
						}

					} else {
						setStyle(i, false);
					}
				}
			}
		});
	}

	/**
	 * 启动时Intent的设定
	 * 
	 * @param it
	 * @param obj
	 */
	private void setIntent(Intent it, String obj) {

		try {
			// obj is a simple class name resolved under the app package, e.g. "NearActivity"
			// becomes getPackageName() + ".NearActivity".
			Class<?> clz = Class.forName(getPackageName() + "." + obj);
			it.setClass(this, clz);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 底部图片设定
	 */
	private void setImgInfo() {
		imgArr[0] = R.drawable.top;
		imgArr[1] = R.drawable.nearby;
		imgArr[2] = R.drawable.search;
		imgArr[3] = R.drawable.collect;
		imgArr[4] = R.drawable.more;

		imgSelArr[0] = R.drawable.top_on;
		imgSelArr[1] = R.drawable.nearby_on;
		imgSelArr[2] = R.drawable.search_on;
		imgSelArr[3] = R.drawable.collect_on;
		imgSelArr[4] = R.drawable.more_on;
	}

	/**
	 * 排列底栏显示的图片和说明号字
	 * 
	 * @param i
	 *            各目录index
	 * @param selFlg
	 *            是否是选中状态
	 */
	private View composeLayout(int i, boolean selFlg) {
		
		//纵向排列
		LinearLayout layout = new LinearLayout(this);
		// Builds the indicator content: icon above a 13sp label, white text with the selected icon
		// when selected, gray text with the normal icon otherwise.
		layout.setOrientation(LinearLayout.VERTICAL);
		
		//图片居中显示
		layout.setGravity(Gravity.CENTER);
		ImageView iv = new ImageView(this);
		//文字居中显示
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setText(tabArr[i]);
		tv.setTextSize(13);
		
		//根据选中状态改变颜色和显示的图片
		if (selFlg) {
			iv.setImageResource(imgSelArr[i]);
			tv.setTextColor(Color.WHITE);
		} else {
			iv.setImageResource(imgArr[i]);
			tv.setTextColor(Color.GRAY);
		}
		
		//加入界面显示
		layout.addView(iv);
		layout.addView(tv);
		
		return layout;
	}

	/**
	 * 底部标签样式设定
	 * 
	 * @param i
	 *            各目录index
	 * @param selFlg
	 *            是否是选中状态
	 */
	private void setStyle(int i, boolean selFlg) {

		// Background first, then the content; both follow the same selFlg.
		View v = tWidget.getChildAt(i);
		if (selFlg) {
			v.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.on_bg));
		} else {
			v.setBackgroundDrawable(this.getResources().getDrawable(
					R.layout.style_bar_bg));
		}

		// 更新组件里面的图片和文字的显示
		updateWidgetView(i, selFlg);
	}

	/**
	 * 更新组件里面的图片和文字的显示
	 * 
	 * @param i
	 *            访问路径的索引
	 * @param selectedFlg
	 *            是否为选中状态
	 */
	public void updateWidgetView(int i, boolean selectedFlg) {

		// Each tab child must be a RelativeLayout; its old content is removed so repeated
		// restyling does not stack layouts.
		RelativeLayout rl = ((RelativeLayout) tWidget.getChildAt(i));
		// 居中显示
		rl.setGravity(Gravity.CENTER);
		rl.removeAllViews();

		// 重新指定layout
		rl.addView(composeLayout(i, selectedFlg));
	}

	/**
	 * 判断网络状态
	 * 
	 * @param context
	 *            Context
	 * @return boolean
	 */
	public static boolean isNetworkAvailable(Context context) {
		// 获得网络接入管理信息
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns true for any connected active network, roaming or not; false when there is no
		// active network or it is not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		// 判断是否网络已连接
		if (info != null && info.isConnected()) {
			// 判断是否漫游
			if (info.isRoaming()) {
				return true;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 显示不能访问消息窗口
	 */
	private void showDialog() {
		// 实例化
		AlertDialog.Builder my_ADialog = new AlertDialog.Builder(this);
		// 设置标题
		my_ADialog.setTitle(getResources().getString(R.string.alertTitle));
		// 设置消息
		my_ADialog.setMessage(getResources().getString(R.string.alertStr));
		// 设置按钮
		my_ADialog.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					// The OK button has no action of its own; pressing it just closes the dialog.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		// 显示
		my_ADialog.show();
	}

}
