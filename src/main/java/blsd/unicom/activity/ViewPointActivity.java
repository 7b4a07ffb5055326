/*
 * Shows the picture and mobile description of one store, picked by the idobject and idobjtype
 * extras. A worker thread sends those ids together with source, language, city and user id, first
 * reading any stored rows into dataList and then querying the server with msgHandle as the reply
 * target. On the main thread the handler prefers the stored rows, binds the first row through
 * setData and hides the progress dialog. With no rows it shows a no-data toast and the no-network
 * dialog.
 */
package blsd.unicom.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import blsd.unicom.util.KeyValueBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewPointActivity extends CommonActivity {
	private List<Map<String, Object>> dataList = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		showPD(ViewPointActivity.this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.viewpoint_page);
		
		initview();
	}
	
	/**
	 * 初始化view的
	 */
	private void initview(){
		Bundle bundle = getIntent().getExtras();
		TextView t1 = (TextView)findViewById(R.id.t1);
		t1.setText(bundle.getString("title"));
		
		// Declared final so the anonymous thread below can read them.
		final String  idobject= bundle.getString("idobject");
		final String  idobjtype= bundle.getString("idobjtype");
		
		// 创建一个msgHandle，接收线程执行的消息
		Handler msgHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A non-null list here came from the local store, which is filled before the
				// server call, so the reply is used only when nothing was stored.
				if(dataList==null){
					dataList = getMinaDataList(msg);
				}
				
				// 绑定Data
				setData();
				// 进度条消失
				progress.dismiss();

				super.handleMessage(msg);
			}
		};
		
		// 创建一个线程，这个线程不是用来下载图片的，所以需要创建一个handler
		new Thread() {
			public void run() {
				List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
				//idobject,idobjtype
				listparam.add(getParam("idobject",idobject));
				listparam.add(getParam("idobjtype", idobjtype));
				// idsource,idlangid,idcity
				listparam.add(getIdSource());
				listparam.add(getIdlangid());
				listparam.add(getIdcity());
				//增加userId
				listparam.add(getParam("iduser", userId));
				
				// 获取db里的数据，如果没有则去要数据
				dataList = getLocalDataList("StoreDetail", "viewStoreDetail", listparam);
				conMinaServer("StoreDetail", "viewStoreDetail", listparam, msgHandle);
			}
		}.start();
	}
	
	/**
	 * 给控件绑定数据
	 */
	private void setData(){
		if(dataList!=null){
			ImageView iv = (ImageView) findViewById(R.id.stvpimage);
			
			//图片
			String img = (dataList.get(0).get("strestimage").toString()).replace("_si", "_mi");
			// 进度条
			ProgressBar pbar = (ProgressBar) findViewById(R.id.progress);
			// 绑定图片
			showImage(img, iv, pbar);
			
			TextView tv = (TextView) findViewById(R.id.stdescformobile);
			tv.setText((String) dataList.get(0).get("stdescformobile"));
		}else{
			Toast.makeText(ViewPointActivity.this, R.string.no_data, Toast.LENGTH_SHORT).show();
			// 没有网络时出现的提示框
			showIsNotNetworkDialog(ViewPointActivity.this);
		}
	}
}
