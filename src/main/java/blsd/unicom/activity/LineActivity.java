/*
 * Lists travel lines. initview starts a worker thread that first fills dataList from the local
 * store and then sends the same "Tripline"/"viewLineList" request to the server. The reply reaches
 * a Handler on the main thread, which keeps the local rows when there are any and uses the server
 * rows otherwise. It then builds the list in setData and dismisses the progress dialog opened in
 * onCreate. Tapping a row passes its name, days, id and image path to LineDetailTabActivity.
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

/**
 * 旅游线路列表：图片、线路名称、天数和价格，点击进入线路详情
 */
public class LineActivity extends CommonActivity {
	/**
	 * Written by the worker thread and read on the main thread; null means neither the local store
	 * nor the server gave rows.
	 */
	private List<Map<String, Object>> dataList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate; handleMessage later dismisses progress, so every reply, even
		// an empty one, closes the dialog.
		showPD(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.line_page);
		TextView t1 = (TextView) findViewById(R.id.t1);
		t1.setText(getIntent().getExtras().getString("title"));
		initview();
	}

	private void initview() {
		// Created in onCreate on the main thread, so handleMessage runs there and setData may
		// touch views.
		Handler msgHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 本地数据优先
				if (dataList == null) {
					// The server reply is used only when the local lookup gave null, so stored
					// rows win even when fresh server rows arrive.
					dataList = getMinaDataList(msg);
				}
				setData();
				progress.dismiss();
				super.handleMessage(msg);
			}
		};

		new Thread() {
			@Override
			public void run() {
				List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
				listparam.add(getIdSource());
				listparam.add(getIdlangid());
				listparam.add(getIdcity());
				// The same parameter list serves the local lookup and the server call, so both
				// answer the same query.
				dataList = getLocalDataList("Tripline", "viewLineList", listparam);
				conMinaServer("Tripline", "viewLineList", listparam, msgHandle);
			}
		}.start();
	}

	private void setData() {
		if (dataList != null) {
			// 天数和价格加上说明文字
			for (Map<String, Object> map : dataList) {
				// Adds display strings to each row map in place; for example smlinedays 3 becomes
				// the dayNum text, "3" and the day text. The new keys must not clash with fields
				// the rows already carry.
				map.put("daytext", getResources().getString(R.string.dayNum) + map.get("smlinedays")
						+ getResources().getString(R.string.day));
				map.put("pricetext", getResources().getString(R.string.price) + map.get("price")
						+ getResources().getString(R.string.priceUnits));
			}
			ListView listView = (ListView) findViewById(R.id.line_list_id);
			// The from keys and to ids pair by position: stsignpath1 to img, sttravalline to
			// tripname, daytext to dayNum, pricetext to price.
			MySimpleAdapter adapter = new MySimpleAdapter(this, dataList, R.layout.line_list_item,
					new String[] { "stsignpath1", "sttravalline", "daytext", "pricetext" },
					new int[] { R.id.img, R.id.tripname, R.id.dayNum, R.id.price }, 10);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new ItemClickListener());
		} else {
			// With no rows from either source, a toast and the network dialog take the place of
			// the list.
			Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
			showIsNotNetworkDialog(this);
		}
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The rows are the maps from dataList; the cast needs the four values read here to be
			// strings.
			HashMap<String, String> data = (HashMap<String, String>) parent.getItemAtPosition(position);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("sttravalline", data.get("sttravalline"));
			bundle.putString("smlinedays", data.get("smlinedays"));
			bundle.putString("idtravalline", data.get("idtravalline"));
			bundle.putString("stsignpath1", data.get("stsignpath1"));
			intent.putExtras(bundle);
			intent.setClass(LineActivity.this, LineDetailTabActivity.class);
			startActivity(intent, LineActivity.this);
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
	}
}
