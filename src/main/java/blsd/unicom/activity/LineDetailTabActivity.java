/*
 * Builds the three-tab route detail screen, where each tab runs its own activity (introduction,
 * itinerary, booking notes) started with the extras this screen received. Its public fields hold
 * the phone number, the title view and the day count, which the child activities write and read,
 * so the tabs share route data through their parent. On every tab change each header is restyled
 * by replacing its contents with a freshly built label. Selecting a tab also asks that tab's
 * activity to reload through loadLayout.
 */
package blsd.unicom.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * 旅游路线详情tab页
 */
public class LineDetailTabActivity extends TabActivity {

	public TabHost tHost;
	public TabWidget twidget;

	//获取选项卡文字显示数组(产品介绍/行程安排/预定须知)
	private String[] tabArr = null;

	//电话号
	public String phonenum = "";

	//产品名称显示控件
	public TextView tripnameTv = null;

	//天数
	public String id_days = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.line_detail_tab_page);

		TextView t1 = (TextView) findViewById(R.id.t1);
		t1.setText(getResources().getString(R.string.prodetail));

		Intent intent = new Intent();

		//获取传入的Bundle传递给各个子Activity
		final Bundle bundle = getIntent().getExtras();

		//设置产品名
		tripnameTv = (TextView) findViewById(R.id.tripname);
		tripnameTv.setText(bundle.getString("sttravalline"));

		bundle.putString("sttravalline", bundle.getString("sttravalline"));		// 线路名称

		bundle.putString("smlinedays", bundle.getString("smlinedays"));			// 行程天数
		bundle.putString("idtravalline", bundle.getString("idtravalline"));		// 线路ID
		bundle.putString("stsignpath1",  bundle.getString("stsignpath1"));		// 线路图片


		tHost = this.getTabHost();
		twidget = this.getTabWidget();

		//获取选项卡文字显示数组(产品介绍/行程安排/预定须知)
		tabArr = getResources().getStringArray(R.array.lineArr);

		// 采用与分辨率密度的数学公式，使tab页动态适应分辨率的高度
		float scale = getResources().getDisplayMetrics().density;

		//设置选项卡
		for(int i=0;i<tabArr.length;i++){
			//创建一个用于启动新的Activity的Intent
			intent = new Intent();
			// Every child gets the same extras, so all three tabs see the same route id and day
			// count.
			intent.putExtras(bundle);
			// The length of the label array sets how many tabs there are, but only indexes 0 to 2
			// get a target activity class.
			if(i == 0){
				intent.setClass(this, LineDetailOneActivity.class);
			}else if(i == 1){
				intent.setClass(this, LineDetailTwoActivity.class);
			}else if(i == 2){
				intent.setClass(this, LineDetailThreeActivity.class);
			}

			//放置tab页(产品介绍/行程安排/预定须知)
			tHost.addTab(tHost.newTabSpec("tab"+i)
					.setIndicator("")
					.setContent(intent));

			//获取各tab项
			View tabItem = twidget.getChildAt(i);
			//设置各tab项外观
			LayoutParams params = tabItem.getLayoutParams();
			// Converts 45 dp to pixels with rounding; for example, density 1.5 gives 45 * 1.5 +
			// 0.5 = 68 px.
			params.height = (int) (45 * scale+ 0.5f);
		}
		//设置当前页面
		tHost.setCurrentTab(0);

		//设置初始选中样式文字
		for (int i = 0; i < twidget.getChildCount();i++) {
			if(i==0){
				setStyle(i,true);
			}else{
				setStyle(i,false);
			}
		}

		//绑定选项卡事件对象
		tHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				String className = getCurrentActivity().getClass().getName();

				for (int i = 0; i < twidget.getChildCount();i++) {

					//当前选中tab设置样式
					if(tHost.getCurrentTab()==i){
						setStyle(i,true);

						//设置当前选中的操作
						if(i == 0){

							// The class-name check guards the cast, since getCurrentActivity
							// returns whatever activity the selected tab is running.
							if(className.endsWith("LineDetailOneActivity")){
								LineDetailOneActivity aty = (LineDetailOneActivity)getCurrentActivity();
								aty.loadLayout();
							}

						}else if(i == 1){

							if(className.endsWith("LineDetailTwoActivity")){
								LineDetailTwoActivity aty = (LineDetailTwoActivity)getCurrentActivity();
								aty.loadLayout();
							}

						}else if(i == 2){

							if(className.endsWith("LineDetailThreeActivity")){
								LineDetailThreeActivity aty = (LineDetailThreeActivity)getCurrentActivity();
								aty.loadLayout();
							}

						}
						
					}else{
						setStyle(i,false);
					}
				}          
			}            
		});
	}

	/**
	 * 设置tab项的选中背景及文字显示
	 * @param i tab页角标
	 * @param selFlg 选中标识
	 */
	private void setStyle(int i,boolean selFlg){

		View v = twidget.getChildAt(i);
		//设置选中的样式
		if(selFlg){
			// Selected and unselected headers differ both in background drawable and, through
			// updateWidgetView, in text colour.
			v.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.line_bar_bg_on));
		}else{
			//未设置选中的样式
			v.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.line_bar_bg));
		}

		//设置选中时文字的样式
		updateWidgetView(i,selFlg);
	}

	/**
	 * 该方法不是TabWidget方法
	 */
	public void updateWidgetView(int i,boolean selectedFlg) {
		RelativeLayout rl = ((RelativeLayout)twidget.getChildAt(i));
		rl.setGravity(Gravity.CENTER);
		// Old children are removed first; without that, each restyle would stack another label
		// into the header.
		rl.removeAllViews();
		rl.addView(composeLayout(i,selectedFlg));
	}

	/**
	 * 生成tab项的文字布局
	 * @param i
	 * @param selFlg
	 * @return
	 */
	private View composeLayout(int i,boolean selFlg){
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);

		TextView title = new TextView(this);
		title.setGravity(Gravity.CENTER);
		//设置tab页文字
		title.setText(tabArr[i]);
		// The size is in the TextView default unit, scaled pixels.
		title.setTextSize(17);
		if(selFlg){
			//选中字体颜色
			title.setTextColor(Color.WHITE);
		}else{
			//未选中字体颜色
			title.setTextColor(Color.LTGRAY);
		}
		layout.addView(title);

		return layout;
	}
}
