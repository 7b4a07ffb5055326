/*
 * Shows a ranked list of items for the recommendation id passed in the intent, with the header
 * text also taken from the extras. A worker thread builds the request parameters, reads any stored
 * rows into dataList and then asks the server through conMinaServer, whose reply reaches msgHandle
 * on the main thread. The handler keeps the stored rows when there are any, otherwise takes the
 * rows from the message, binds them with setData and dismisses the progress dialog. Tapping a row
 * opens DetailActivity for that item.
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import blsd.unicom.async.MySimpleAdapter;
import blsd.unicom.util.KeyValueBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopTypeActivity extends CommonActivity {
	private List<Map<String, Object>> dataList = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Makes the network stack prefer IPv4 addresses, set before the worker thread below opens
		// any connection.
		System.setProperty("java.net.preferIPv6Addresses", "false");
		// The progress dialog shown here is dismissed in msgHandle once a reply arrives.
		showPD(TopTypeActivity.this);
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the framework rejects the
		// call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.toptype_page);
		activityList.add(this);
		
		initview();
	}
	
	/**
	 * 初始化view的
	 */
	private void initview(){
		Bundle bundle = getIntent().getExtras();
		TextView t1 = (TextView)findViewById(R.id.t1);
		t1.setText(bundle.getString("title"));
		
		String idtoprecommend = bundle.getString("idtoprecommend");
		
		// 创建一个msgHandle，接收线程执行的消息
		Handler msgHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The worker thread writes dataList before it calls conMinaServer, so a non-null
				// value here means stored rows were found, and they are used instead of the server
				// reply.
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
				//idtoprecommend
				listparam.add(getParam("idtoprecommend",idtoprecommend));
				// idsource,idlangid,idcity
				listparam.add(getIdSource());
				listparam.add(getIdlangid());
				listparam.add(getIdcity());
				
				// 获取db里的数据，如果没有则去要数据
				dataList = getLocalDataList("Top", "viewTopList",listparam);
				conMinaServer("Top", "viewTopList", listparam, msgHandle);
			}
		}.start();	
	}
	
	/**
	 * 给控件绑定数据
	 */
	private void setData(){
		if(dataList!=null){
			int[] imgArr = new int[]{R.drawable.list_1, R.drawable.list_2, R.drawable.list_3, R.drawable.list_4
					, R.drawable.list_5, R.drawable.list_6, R.drawable.list_7, R.drawable.list_8
					, R.drawable.list_9, R.drawable.list_10};
			int i=0;
			// Ranks follow list order: the first row gets list_1, the second list_2, and so on up
			// to list_10 for the tenth.
			for(Map<String, Object> map:dataList){
				map.put("topnum", imgArr[i++]);
			}
			ListView listView = (ListView) findViewById(R.id.common_list_id);
			// Keys and view ids pair up by position, e.g. "storename" goes to R.id.name and
			// "smgeneralstar" to the rating view R.id.rb.
			MySimpleAdapter adapter = new MySimpleAdapter(this, dataList,R.layout.common_list_item, 
					new String[] { "img", "topnum", "storename", "smgeneralstar", "address" }, new int[] {
					R.id.img, R.id.topnum, R.id.name, R.id.rb, R.id.address }, 10);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new ItemClickListener());
		}else{
			Toast.makeText(TopTypeActivity.this, R.string.no_data, Toast.LENGTH_SHORT).show();
			// 没有网络时出现的提示框
			showIsNotNetworkDialog(TopTypeActivity.this);
		}
	}
	
	/**
	 * 列表内子项的点击事件
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ListView listView = (ListView) parent;
			HashMap<String, String> data = (HashMap<String, String>) listView.getItemAtPosition(position);
			
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("idobject", data.get("idobject"));
			bundle.putString("idobjtype", data.get("idobjtype"));
			// The ids of every row go along with the tapped one, built from the same dataList the
			// adapter shows.
			bundle.putStringArray("dataArray", getIdobjectArr(dataList));
			intent.putExtras(bundle);
			intent.setClass(TopTypeActivity.this, DetailActivity.class);
			startActivity(intent);
		}
	}
}
