/*
 * Nearby screen. loadLayout shows the own position held in CommonActivity's myLat, myLng and
 * myAddress, and wires the map entry to GoogleMapActivity. It loads the categories from
 * "Search"/"viewSearchList", local rows first and then the server, as LineActivity does. setData
 * appends category rows under the position row in group, and each row opens NearListActivity with
 * the position and that row's stcondition and idobjtype. onCreate sets only the window feature,
 * and the layout comes from loadLayout.
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import blsd.unicom.util.KeyValueBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 周边：我的位置、周边分类（黄页搜索的频道）和地图入口
 */
public class NearActivity extends CommonActivity {

	private List<Map<String, Object>> dataList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	// 是否已取得我的位置
	private boolean hasPosition() {
		// Same rule as GoogleMapActivity: the position is known only when the sum is above zero,
		// so 0 and 0 count as none.
		return (myLat + myLng) > 0;
	}

	public void loadLayout() {
		setContentView(R.layout.near_page);
		TextView t1 = (TextView) findViewById(R.id.t1);
		t1.setText(R.string.near);

		// 我的位置
		final LinearLayout group = (LinearLayout) getLayoutInflater().inflate(R.layout.common_typeb_item, null);
		TextView where = (TextView) group.findViewById(R.id.top_typeb_name_id);
		if (!hasPosition()) {
			where.setText(R.string.gpsMsg);
		} else if (myAddress == null || "".equals(myAddress)) {
			where.setText(getResources().getString(R.string.near_gprs) + getResources().getString(R.string.noAddress));
		} else {
			where.setText(getResources().getString(R.string.near_gprs) + myAddress);
		}
		((LinearLayout) findViewById(R.id.nearView)).addView(group);

		// 地图
		findViewById(R.id.near_maps).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasPosition()) {
					Intent intent = new Intent(NearActivity.this, GoogleMapActivity.class);
					intent.putExtra("strestname", getResources().getString(R.string.near_gprs));
					intent.putExtra("addr", myAddress);
					// latlng and lat/lng both carry the own position, so the map centres on it and
					// places both markers at that point.
					intent.putExtra("latlng", myLat + "," + myLng);
					intent.putExtra("lat", String.valueOf(myLat));
					intent.putExtra("lng", String.valueOf(myLng));
					startActivity(intent);
				} else {
					Toast.makeText(NearActivity.this, R.string.gpsMsg, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 周边分类
		final Handler msgHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (dataList == null) {
					// Stored rows are kept when present, and the server reply fills in only when
					// the local lookup gave null.
					dataList = getMinaDataList(msg);
				}
				setData(group);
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
				dataList = getLocalDataList("Search", "viewSearchList", listparam);
				conMinaServer("Search", "viewSearchList", listparam, msgHandle);
			}
		}.start();
	}

	/**
	 * 列出分类：商区之后的一组（频道）
	 */
	private void setData(LinearLayout group) {
		if (dataList == null) {
			// With no rows only the network dialog shows, and the position row stays alone in
			// group.
			showIsNotNetworkDialog(this);
			return;
		}
		LayoutInflater mInflater = getLayoutInflater();
		// The first row's stparentname names a group that is skipped as a whole. For rows with
		// parents A, A, B, B only the two B rows become entries.
		String districts = (String) dataList.get(0).get("stparentname");
		LinearLayout itemLayout = null;
		int index = 0;
		for (final Map<String, Object> map : dataList) {
			if (districts.equals(map.get("stparentname"))) {
				continue;
			}
			itemLayout = (LinearLayout) mInflater.inflate(R.layout.common_types_item, null);
			((TextView) itemLayout.findViewById(R.id.name)).setText((String) map.get("stchildname"));
			// index counts added rows, so the first one gets the top style and later ones the
			// centre style.
			itemLayout.setBackgroundDrawable(getResources().getDrawable(
					index++ == 0 ? R.layout.style_commonitem_top : R.layout.style_commonitem_center));
			itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!hasPosition()) {
						Toast.makeText(NearActivity.this, R.string.gpsMsg, Toast.LENGTH_SHORT).show();
						return;
					}
					Intent intent = new Intent(NearActivity.this, NearListActivity.class);
					intent.putExtra("latitude", String.valueOf(myLat));
					intent.putExtra("longitude", String.valueOf(myLng));
					// map is final per iteration, so each listener sends its own row's values.
					intent.putExtra("stcondition", (String) map.get("stcondition"));
					intent.putExtra("idobjtype", (String) map.get("idobjtype"));
					startActivity(intent, NearActivity.this);
				}
			});
			group.addView(itemLayout);
		}
		// After the loop the last added row is restyled: index 1 means a single row, which gets
		// the "one" style, otherwise it gets the bottom style. If every row was skipped,
		// itemLayout is null and nothing changes.
		if (itemLayout != null) {
			itemLayout.setBackgroundDrawable(getResources().getDrawable(
					index == 1 ? R.layout.style_commonitem_one : R.layout.style_commonitem_bottom));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exitApp();
			flag = true;
		}
		return flag;
	}
}
