/*
 * Shows one unpaged list of suggested stores. The screen is titled first with the intent's title
 * extra, then with the suggesttype of the first row. A worker thread stores any cached rows from
 * getLocalDataList straight into dataList before it calls conMinaServer. The UI-thread handler
 * reads the server reply only when that left dataList null. Tapping a row opens DetailActivity.
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import blsd.unicom.async.MySimpleAdapter;
import blsd.unicom.util.KeyValueBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendActivity extends CommonActivity {
	private List<Map<String, Object>> dataList = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		showPD(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recommend_page);
		Bundle bundle=this.getIntent().getExtras();
		TextView t1 = (TextView) findViewById(R.id.t1);
		t1.setText(bundle.getString("title"));
		initview();
	}
	private void initview() {
			final Handler msgHandle = new Handler() {
				public void handleMessage(Message msg) {
					// Cached rows win: when the worker thread has already set dataList to a
					// non-null list, the server reply goes unused.
					if(dataList==null){
						dataList=getMinaDataList(msg);						
					}
					setData();
					progress.dismiss();
					super.handleMessage(msg);
				}
			};
			new Thread() {
				public void run() {
					List<KeyValueBean> listparam=new ArrayList<KeyValueBean>();
					listparam.add(getIdSource());
					listparam.add(getIdlangid());
					listparam.add(getIdcity());
					dataList = getLocalDataList("Suggest", "viewSuggest", listparam);
					conMinaServer("Suggest", "viewSuggest", listparam, msgHandle);
				}
			}.start();
	}

	private void setData() {
		ListView view = (ListView) findViewById(R.id.recommend_list_id);
		if (dataList != null) {
			TextView t1 = (TextView) findViewById(R.id.t1);
			// Replaces the intent title with the suggesttype of row 0.
			t1.setText((String) dataList.get(0).get("suggesttype"));
			ListView listView = (ListView) findViewById(R.id.recommend_list_id);
			// The row keys differ from the other lists: img, storename and address fill the same
			// common_list_item views.
			MySimpleAdapter adapter = new MySimpleAdapter(this, dataList,
					R.layout.common_list_item,new String[] {
					"img", "storename",
					"smgeneralstar", "address" }, new int[] {
					R.id.img, R.id.name, R.id.rb, R.id.address },20);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new ItemClickListener());
		} else {
			showIsNotNetworkDialog(this);
		}
	}
	private class ItemClickListener implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {	
			ListView listView = (ListView) parent;
			HashMap<String, String> data = (HashMap<String, String>) listView.getItemAtPosition(position);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The store name goes along as the title, together with idobject, idobjtype and ids
			// built from the whole list.
			bundle.putString("title",data.get("storename"));
			bundle.putString("idobject", data.get("idobject"));
			bundle.putString("idobjtype", data.get("idobjtype"));
			bundle.putStringArray("dataArray",getIdobjectArr(dataList));
			intent.putExtras(bundle);
			intent.setClass(RecommendActivity.this,DetailActivity.class);			
			startActivity(intent);
		}		
	}

}
