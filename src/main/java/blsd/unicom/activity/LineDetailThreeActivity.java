/*
 * Shows the booking-notes tab of a route. loadLayout runs the viewBookInfo query on a worker
 * thread, local rows first and then the server, and setData fills the booking and cancellation
 * text on the Handler's thread. The phone number comes from the parent tab activity rather than
 * from this tab's own rows, so it is set only after the introduction tab has stored it.
 */
package blsd.unicom.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import blsd.unicom.util.KeyValueBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LineDetailThreeActivity extends CommonActivity {
	private List<Map<String, Object>> dataList = null;


	private LineDetailTabActivity ldta = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.line_detail_three_page);

		// Kept for reading the shared phone number; the cast requires this activity to run inside
		// LineDetailTabActivity.
		ldta = (LineDetailTabActivity)getParent();
	}

	/**
	 * Invoked by the tab host each time this tab is selected, because onCreate loads no data.
	 */
	public void loadLayout() {
		final Bundle bundle = getIntent().getExtras();
		showPD(LineDetailThreeActivity.this);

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

				//先查询本地数据
				dataList = getLocalDataList("Tripline", "viewBookInfo", listparam);

				//调用mina交互，查询数据
				conMinaServer("Tripline", "viewBookInfo", listparam, msgHandle);

			}
		}.start();
	}


	/**
	 * 刷新UI
	 */
	private void setData() {

		if(dataList != null && dataList.size() > 0){
			final Map<String, Object> data = dataList.get(0);

			// 预定说明
			TextView stsignTv = (TextView) findViewById(R.id.stsign);
			stsignTv.setText((String) data.get("stsign"));

			// 取消条款
			TextView stimportantnoticeTv = (TextView) findViewById(R.id.stimportantnotice);
			stimportantnoticeTv.setText((String) data.get("stimportantnotice"));

			//电话
			Button phonenumBtn = (Button) findViewById(R.id.phonenum);
			// Stays empty until the introduction tab's setData has run; in that case the error
			// toast is shown instead of binding the button.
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

		}else{
			//当前无数据
			Toast.makeText(this, R.string.no_matchcondition_data, Toast.LENGTH_SHORT).show();
			showIsNotNetworkDialog(LineDetailThreeActivity.this);
		}
	}
}
