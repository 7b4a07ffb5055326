/*
 * Shows the product-introduction tab of a travel route. loadLayout shows a progress dialog and
 * starts a worker thread that first reads local rows and then queries the server, and a Handler
 * created on the UI thread passes the result to setData. setData fills the feature and fee text,
 * starts loadPic for the route picture and binds the phone button. It also writes the phone
 * number, route name and day count into the parent tab activity, where the other two tabs read
 * them. loadPic finds or downloads the image off the main thread, then decodes and shows it back
 * on the Handler's thread.
 */
package blsd.unicom.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import blsd.unicom.util.KeyValueBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LineDetailOneActivity extends CommonActivity {
	/**
	 * Rows for the route. The worker thread assigns them from the local lookup, and the Handler
	 * uses the message's rows only if that lookup left this null.
	 */
	private List<Map<String, Object>> dataList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.line_detail_one_page);
		loadLayout();
	}

	/**
	 * 加载图片
	 * 
	 * @param picUrl
	 */
	private void loadPic(final String picUrl) {

		final RelativeLayout bar = (RelativeLayout)findViewById(R.id.loadingId);
		final ImageView iv = (ImageView) findViewById(R.id.stsignpathId);

		final Handler picHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The path is resolved again here so that a file the worker thread has just
				// downloaded is found.
				Bitmap bmp = BitmapFactory.decodeFile(LineDetailOneActivity.this.filePathName(picUrl), options);
				iv.setImageBitmap(bmp);

				//卸载progress进度条
				bar.setVisibility(View.GONE);

				super.handleMessage(msg);
			}
		};


		new Thread() {
			@Override
			public void run() {
				String fileName = LineDetailOneActivity.this.filePathName(picUrl);
				if (fileName == null) {//网络下载图片
					LineDetailOneActivity.this.downLoadImg(picUrl);
				}
				Message msg = new Message();
				picHandle.sendMessage(msg);
			}
		}.start();
	}



	/**
	 * Called from onCreate and again each time tab 0 is selected; every call starts a new thread
	 * and shows a new progress dialog.
	 */
	public void loadLayout() {
		showPD(LineDetailOneActivity.this);
		final Bundle bundle = getIntent().getExtras();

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
				dataList = getLocalDataList("Tripline", "viewProIntro", listparam);

				//调用mina交互，查询数据
				conMinaServer("Tripline", "viewProIntro", listparam, msgHandle);
			}
		}.start();

	}


	/**
	 * 刷新UI
	 */
	private void setData() {
		if(dataList != null && dataList.size() > 0){
			final Map<String, Object> data = dataList.get(0);

			// 线路特色
			TextView stlinefeaturyTv = (TextView) findViewById(R.id.stlinefeatury);
			stlinefeaturyTv.setText((String) data.get("stlinefeatury"));

			// 费用包含
			TextView stfeeincludeTv = (TextView) findViewById(R.id.stfeeinclude);
			stfeeincludeTv.setText((String) data.get("stfeeinclude"));

			//电话
			Button phonenumBtn = (Button) findViewById(R.id.phonenum);
			final String telNum = (String) data.get("phonenum");

			// 图片url, which a route may come without
			final String picUrl = (String) data.get("stsignpath1");
			String sttravalline = (String)data.get("sttravalline");

			if (picUrl != null) {
				// Swaps the "_si" marker for "_mi", so "x_si.jpg" becomes "x_mi.jpg". When a route
				// has no picture, the loading overlay is hidden at once.
				loadPic(picUrl.replace("_si", "_mi"));
			} else {
				findViewById(R.id.loadingId).setVisibility(View.GONE);
			}

			//向tab结点传递数据
			LineDetailTabActivity ldta = (LineDetailTabActivity)getParent();
			ldta.phonenum = telNum;
			ldta.tripnameTv.setText(sttravalline);
			//天数
			ldta.id_days = (String) data.get("smlinedays");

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
			showIsNotNetworkDialog(LineDetailOneActivity.this);
		}
	}
}
