/*
 * Shows one tip. It reads tipsid from the extras, a worker thread stores the local
 * Tips/viewTipsDetail result and asks the server, and the reply's Handler fills dataList only if
 * that result was null. setData puts the first row's tipsname in the title and its tipsdesc in the
 * body, or shows the no-data toast and dialog.
 */
package blsd.unicom.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import blsd.unicom.util.KeyValueBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TipsDetalActivity extends CommonActivity {
	
	//存放数据的List
	private List<Map<String, Object>> dataList=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		showPD(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//载入服务指南内容详细界面
		setContentView(R.layout.tips_detail_page); 
		initview();
	}

	/**
	 * getIntent().getExtras() must be non-null and hold tipsid, which is read once and shared by
	 * the worker thread and the Handler.
	 */
	private void initview(){
		//获取tips里面点击的tipsid
		final String tipsid=this.getIntent().getExtras().getString("tipsid");
		
		//定义回调Handler
		Handler msgHandle=new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if(dataList==null){
					dataList = TipsDetalActivity.this.getMinaDataList(msg);
				}
				setData(tipsid);
				//结束进度条
				progress.dismiss();
				super.handleMessage(msg);
			}
		};

		new Thread(){
			@Override
			public void run() {
				List<KeyValueBean> listparam=new ArrayList<KeyValueBean>();
				listparam.add(getParam("tipsid", tipsid));
				listparam.add(getIdSource());//得到参数
				
				listparam.add(getIdlangid());//得到参数
				listparam.add(getIdcity());//得到参数
				dataList = TipsDetalActivity.this.getLocalDataList("Tips","viewTipsDetail",listparam);
				TipsDetalActivity.this.conMinaServer("Tips","viewTipsDetail",listparam,msgHandle);//请求服务器数据
			}
		}.start();
	}
	
	private void setData(String tipsid){
		if(dataList!=null){
			
			//得到title
			TextView t1 = (TextView) findViewById(R.id.t1);
			// Only the first row of the result is shown.
			t1.setText((String) dataList.get(0).get("tipsname"));
			//得到具体内容
			String str=(String) dataList.get(0).get("tipsdesc");
				
			TextView tview = (TextView) findViewById(R.id.tview);
			tview.setText(str);
		}else{
			Toast.makeText(this,R.string.no_data, Toast.LENGTH_SHORT).show();
			showIsNotNetworkDialog(this);
		}
	}
}
