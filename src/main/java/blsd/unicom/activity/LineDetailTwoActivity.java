/*
 * Shows the itinerary tab one day at a time. newDayNum selects the day, totalDayNum bounds it, and
 * loadLayout sends both the route id and the day to the viewTripDay query on a worker thread.
 * setData fills that day's text and heading, binds the phone button to the parent tab's shared
 * number, and shows either an active or a gray arrow on each side. Arrow clicks change newDayNum
 * and call loadLayout again, so each day is a fresh query.
 */
package blsd.unicom.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import blsd.unicom.util.KeyValueBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LineDetailTwoActivity extends CommonActivity {
	private List<Map<String, Object>> dataList = null;

	//现在第几天
	private int newDayNum = 1;
	//总共几天
	private int totalDayNum = 0;

	private LineDetailTabActivity ldta = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.line_detail_two_page);
		
		ldta = (LineDetailTabActivity)getParent();
		newDayNum = 1;

	}

	public void loadLayout() {

		// Looked up again on each load, as onCreate does, before id_days is read.
		ldta = (LineDetailTabActivity)getParent();
		final Bundle bundle = getIntent().getExtras();

		//获取总天数
		totalDayNum = Integer.parseInt(bundle.getString("smlinedays"));

		//天数为0时取tab页中保存的天数
		if(0 == totalDayNum){
			// Used when the extras carry 0 days; id_days is set by the introduction tab's setData,
			// so that tab must have loaded first.
			totalDayNum = Integer.parseInt(ldta.id_days);
		}
		showPD(LineDetailTwoActivity.this);

		final Handler msgHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if(dataList == null){
					dataList = getMinaDataList(msg);
				}

				setData();
				progress.dismiss();

				super.handleMessage(msg);
			}
		};

		new Thread() {
			public void run() {
				//参数列表
				List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
				//来源
				listparam.add(getIdSource());
				//语言
				listparam.add(getIdlangid());
				//当前城市
				listparam.add(getIdcity());
				//路线id
				listparam.add(getParam("idtravalline", bundle.getString("idtravalline")));
				//当前天数
				listparam.add(getParam("iddays", newDayNum));

				//先查询本地数据
				dataList = getLocalDataList("Tripline", "viewTripDay", listparam);

				//调用mina交互，查询数据
				conMinaServer("Tripline", "viewTripDay", listparam, msgHandle);

			}
		}.start();
	}


	/**
	 * 刷新UI
	 */
	private void setData() {

		if(dataList != null && dataList.size() > 0){
			final Map<String, Object> data = dataList.get(0);

			// 行程说明
			TextView starranintroduceTv = (TextView) findViewById(R.id.starranintroduce);
			starranintroduceTv.setText((String) data.get("starranintroduce"));

			//第几天(天)
			TextView iddaysTv = (TextView) findViewById(R.id.iddays);
			// The heading joins the second tab label with the di and day strings around the day
			// number taken from the returned row, not from newDayNum.
			String info = getResources().getStringArray(R.array.lineArr)[1];
			String di = getResources().getString(R.string.di);
			String day = getResources().getString(R.string.day);
			iddaysTv.setText(info + "：" + di+data.get("iddays")+day);

			//电话
			Button phonenumBtn = (Button) findViewById(R.id.phonenum);
			final String telNum = ldta.phonenum;

			//判断是否有电话，有则绑定点击事件
			if(telNum != null && telNum.length() > 0){

				phonenumBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showTelDialog(telNum, (String) data.get("idobjtype"), (String)data.get("idobject"));
					}
				});
			}else{
				//无电话时提示
				Toast.makeText(this, R.string.error_tel, Toast.LENGTH_SHORT).show();
			}

			//左右箭头
			ImageView leftView = (ImageView) findViewById(R.id.left);
			ImageView rightView = (ImageView) findViewById(R.id.right);

			ImageView leftGrayview = (ImageView) findViewById(R.id.leftGray);
			ImageView rightGrayview = (ImageView) findViewById(R.id.rightGray);

			// The four checks pick gray or active arrows. With 3 days, day 1 shows a gray left and
			// an active right, day 2 shows both active, and day 3 shows an active left and a gray
			// right. With 1 day, both arrows are gray.
			if (newDayNum < totalDayNum) {
				rightView.setVisibility(View.VISIBLE);
				rightGrayview.setVisibility(View.GONE);
			}
			if (newDayNum > 1) {
				leftGrayview.setVisibility(View.GONE);
				leftView.setVisibility(View.VISIBLE);
			}
			if (newDayNum == totalDayNum) {
				rightView.setVisibility(View.GONE);
				rightGrayview.setVisibility(View.VISIBLE);
			}
			if (newDayNum == 1) {
				leftGrayview.setVisibility(View.VISIBLE);
				leftView.setVisibility(View.GONE);
			}

			//为左右箭头添加点击事件
			leftView.setOnClickListener(new LRClickListener("left"));
			rightView.setOnClickListener(new LRClickListener("right"));

			//箭头透明度
			leftView.setAlpha(150);
			rightView.setAlpha(150);

		}else{
			//当前无数据
			Toast.makeText(this, R.string.no_matchcondition_data, Toast.LENGTH_SHORT).show();
			showIsNotNetworkDialog(LineDetailTwoActivity.this);
		}
	}

	/**
	 * 左右箭头点击事件
	 *
	 */
	private class LRClickListener implements View.OnClickListener {

		String param = "";

		public LRClickListener(String param) {
			this.param = param;
		}

		@Override
		public void onClick(View v) {
			// Any tag other than "left" is treated as the right arrow.
			if (param.equals("left")) {
				if (newDayNum <= 1) {
					return;
				} else {
					newDayNum -= 1;
					loadLayout();
				}
			} else {
				if (newDayNum >= totalDayNum) {
					return;
				} else {
					newDayNum += 1;
					loadLayout();
				}
			}
		}
	}
}
