/*
 * Shows a paged list of businesses found by a search whose first conditions come from the
 * launching Intent, with spinners that narrow it by district, channel and business time. Each
 * fetch runs selectDataList on a new thread, which reads the shared filter fields and pageno. A
 * Handler on the UI thread then takes the cached page or the server reply and passes it to
 * setData, or appends it through setNextData for later pages. A scroll that stops on the footer
 * row raises pageno and loads the next page. A spinner choice made after a touch resets pageno to
 * 1 and starts over, while firstFlag keeps selections made in code from starting a search.
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import blsd.unicom.async.MySimpleAdapter;
import blsd.unicom.util.KeyValueBean;
import blsd.unicom.util.PullXmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class BusinessListActivity extends CommonActivity {
	private MySimpleAdapter adapter;
	private ListView listView;
	private LinearLayout loadingLayout;
	private ProgressBar pBar;
	/**
	 * Set when a next-page request yields no list. Every spinner search clears it.
	 */
	private boolean isLastPage = false;
	// True while a next page is on its way, so a second scroll to the end does not ask again.
	private boolean isLoading = false;
	/**
	 * 1-based page number sent with each request. Spinner searches reset it to 1, and the scroll
	 * listener raises it before each next-page fetch.
	 */
	private int pageno = 1;
	/**
	 * The spinner listeners act only while this equals "". A touch on any spinner sets it to "",
	 * and each search replaces it, so selections made in code are ignored unless a touch came
	 * first or the Intent passed "".
	 */
	private String firstFlag;
	private String businesstime = "";
	private String stcondition = "";
	private String nameoraddress = "";
	private String idobjtype = "";
	/**
	 * Filter entries from the Search XML. Entries that share the first entry's stparentname are
	 * districts, and all other entries are channels.
	 */
	private List<Map<String, Object>> districtList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> channelList = new ArrayList<Map<String, Object>>();
	/**
	 * Rows now shown, or null when the last reply held none.
	 */
	private List<Map<String, Object>> dataList = null;
	/**
	 * Rows shown before a next-page fetch. The new page is appended to this list.
	 */
	private List<Map<String, Object>> dataSaveList = null;

	// 初次加载方法
	@Override
	public void onCreate(Bundle savedInstanceState) {
		showPD(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.business_list_page);
		initview();
		TextView t1 = (TextView) findViewById(R.id.t1);
		t1.setText(getResources().getString(R.string.title_business_list));
	}

	// 相关数据设置方法
	private void initview() {
		Bundle bundle = getIntent().getExtras();
		listView = (ListView) findViewById(R.id.business_list);
		List<Map<String, Object>> list = PullXmlUtil.getXmlForList(
				bundle.getString("xml"), "Search");
		// With no entries, both lists stay the empty lists from the field initialisers.
		if (list != null && list.size() > 0) {
			districtList = new ArrayList<Map<String, Object>>();
			channelList = new ArrayList<Map<String, Object>>();
			// Entries are split by parent name. For parents A, A, B, C, the first two entries are
			// districts and the B and C entries are channels.
			String type = (String) list.get(0).get("stparentname");
			for (Map<String, Object> map : list) {
				if (type.equals(map.get("stparentname"))) {
					districtList.add(map);
				} else {
					channelList.add(map);
				}
			}
		}
		stcondition = bundle.getString("stcondition");
		firstFlag = bundle.getString("firstFlag");
		idobjtype = bundle.getString("idobjtype");
		nameoraddress = bundle.getString("nameoraddress");
		// The condition from the Intent is needed here to preselect the matching spinner entry.
		setSpinnerData(stcondition);
		// The first load passes false, so viewSearch does not call progress.show itself.
		viewSearch(false);
	}

	/**
	 * Runs on a worker thread. It reads pageno, stcondition, businesstime and the other filters as
	 * they are at call time, so callers update them before starting the thread. The cached page goes
	 * to page, which belongs to this request alone, so the rows shown stay in dataList meanwhile.
	 */
	public void selectDataList(Handler msgHandle, AtomicReference<List<Map<String, Object>>> page) {
		List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();

		listparam.add(getParam("stcondition", stcondition));
		listparam.add(getIdSource());
		listparam.add(getIdlangid());
		listparam.add(getIdcity());
		listparam.add(getParam("pagesize", getResources().getString(
				R.string.pagesize)));
		listparam.add(getParam("pageno", pageno));
		listparam.add(getParam("idobjtype", idobjtype));
		listparam.add(getParam("nameoraddress", nameoraddress));
		listparam.add(getParam("businesstime", businesstime));
		// The cache lookup fills page before the server call is made.
		page.set(getLocalDataList("Search", "viewSearch", listparam));
		conMinaServer("Search", "viewSearch", listparam, msgHandle);
	}

	/**
	 * When flg is true, the progress dialog is shown unless it is already showing. Spinner
	 * searches pass true.
	 */
	private void viewSearch(boolean flg) {
		// 调用联网数据方法
		if (!progress.isShowing() && flg) {
			progress.show();
		}

		final AtomicReference<List<Map<String, Object>>> page = new AtomicReference<List<Map<String, Object>>>();
		// Handler() binds to the calling thread's Looper, so handleMessage runs on the UI thread
		// and may touch views.
		final Handler msgHandle = new Handler() {
			public void handleMessage(Message msg) {
				// 处理联网数据
				dataList = page.get();
				// A non-null cached page is used first. Only without one is the message's own list
				// read.
				if (dataList == null) {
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
				selectDataList(msgHandle, page);
			}
		}.start();
	}

	/**
	 * In both the district and the channel arrays, position 0 is the "all" label, so list entry i
	 * sits at position i+1. For example, a stcondition that matches districtList entry 2 selects
	 * position 3. The prompts are read from entry 0, so both lists need at least one entry.
	 */
	private void setSpinnerData(String stcondition) {
		// 筛选商区
		String[] districtArr = new String[districtList.size() + 1];
		districtArr[0] = getResources().getString(R.string.full_district);
		int sDistrictIndex = 0;
		String districtTitle = (String) districtList.get(0).get("stparentname");
		int i = 0;
		for (i = 0; i < districtList.size(); i++) {
			String district = (String) districtList.get(i).get("stcondition");
			// If several entries match, the last one wins. With no match, position 0 stays
			// selected.
			if (stcondition.equals(district)) {
				sDistrictIndex = i + 1;
			}
			districtArr[i + 1] = (String) districtList.get(i).get("stchildname");
		}
		ArrayAdapter<String> adapter_district = new ArrayAdapter<String>(this,
				R.layout.myspinner, districtArr);
		adapter_district
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner_district = (Spinner) this
				.findViewById(R.id.spinner_district);
		spinner_district.setPrompt(districtTitle);
		spinner_district.setVisibility(View.VISIBLE);
		spinner_district.setAdapter(adapter_district);
		spinner_district.setSelection(sDistrictIndex);

		// 筛选频道
		String[] channelArr = new String[channelList.size() + 1];
		channelArr[0] = getResources().getString(R.string.full_channel);
		int sChannelIndex = 0;
		String channelTitle = (String) channelList.get(0).get("stparentname");
		for (i = 0; i < channelList.size(); i++) {
			String channel = (String) channelList.get(i).get("stcondition");
			// Stored channel conditions may hold "&gt;", so "a&gt;b" is compared as "a>b" against
			// the current condition.
			channel = channel.replace("&gt;", ">");
			if (stcondition.equals(channel)) {
				sChannelIndex = i + 1;
			}
			channelArr[i + 1] = (String) channelList.get(i).get("stchildname");
		}

		// 筛选营业时间
		String[] shoptimesStr = getResources().getStringArray(
				R.array.spinTimeLable);
		ArrayAdapter<String> adapter_channel = new ArrayAdapter<String>(this,
				R.layout.myspinner, channelArr);
		adapter_channel
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner_channel = (Spinner) this
				.findViewById(R.id.spinner_channel);
		spinner_channel.setPrompt(channelTitle);
		spinner_channel.setVisibility(View.VISIBLE);
		spinner_channel.setAdapter(adapter_channel);
		spinner_channel.setSelection(sChannelIndex);
		// These listeners are attached after the initial setSelection calls. Any selection a
		// spinner reports without a touch first is dropped by the firstFlag check.
		spinner_channel
				.setOnItemSelectedListener(new ChannelItemSelectedListener(
						spinner_district));
		spinner_district
				.setOnItemSelectedListener(new DistrictItemSelectedListener(
						spinner_channel));
		spinner_district.setOnTouchListener(new SpinnerTouchListener());
		spinner_channel.setOnTouchListener(new SpinnerTouchListener());

		ArrayAdapter<String> adapter_time = new ArrayAdapter<String>(this,
				R.layout.myspinner, shoptimesStr);
		adapter_time
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner_time = (Spinner) this.findViewById(R.id.spinner_time);
		spinner_time.setPrompt(getResources().getString(
				R.string.businesstime_title));
		spinner_time.setVisibility(View.VISIBLE);
		spinner_time.setAdapter(adapter_time);
		// No selection is set here, so the time spinner starts at position 0.
		spinner_time.setOnItemSelectedListener(new TimeItemSelectedListener());
		spinner_time.setOnTouchListener(new SpinnerTouchListener());
	}

	/**
	 * A footer with a progress bar is added only when the page holds exactly pagesize rows, which
	 * marks that more may follow. The scroll listener checks for a non-null pBar. With pagesize
	 * 10, a page of 10 rows adds a footer and a page of 7 rows removes any earlier one.
	 */
	private void setData() {
		if (dataList != null) {
			if (dataList.size() == Integer.parseInt(getResources().getString(
					R.string.pagesize))) {
				// The old footer is removed first so that a repeated search does not stack two
				// footers.
				if (loadingLayout != null) {
					listView.removeFooterView(loadingLayout);
				}
				loadingLayout = new LinearLayout(this);
				pBar = new ProgressBar(this);
				pBar.setVisibility(View.VISIBLE);
				loadingLayout.addView(pBar);
				loadingLayout.setGravity(Gravity.CENTER);
				listView.addFooterView(loadingLayout);
			} else if (loadingLayout != null) {
				listView.removeFooterView(loadingLayout);
				pBar = null;
			}

			// A new adapter replaces the previous list contents, and the listeners are attached
			// again.
			adapter = new MySimpleAdapter(this, dataList,
					R.layout.near_list_item, new String[] { "img", "storename",
							"smgeneralstar", "address", "distance" },
					new int[] { R.id.near_list_img, R.id.near_list_name,
							R.id.near_list_rb, R.id.near_list_address,
							R.id.near_list_distance }, 10);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new ItemClickListener());
			listView.setOnScrollListener(new ScrollListener());
		} else {
			// With a null reply, an empty adapter clears the earlier results before the toast and
			// the dialog.
			adapter = new MySimpleAdapter(this, new ArrayList<Map<String, Object>>(),
					R.layout.near_list_item, new String[] { "img", "storename",
							"smgeneralstar", "address", "distance" },
					new int[] { R.id.near_list_img, R.id.near_list_name,
							R.id.near_list_rb, R.id.near_list_address,
							R.id.near_list_distance }, 10);
			listView.setAdapter(adapter);
			if (loadingLayout != null) {
				listView.removeFooterView(loadingLayout);
				pBar = null;
			}
			Toast.makeText(BusinessListActivity.this,
					R.string.no_matchcondition_data, Toast.LENGTH_SHORT).show();
			showIsNotNetworkDialog(this);
		}
	}

	// 加载数据
	private void setNextDataView() {
		// dataList is the new page, from the cache or else from the server's reply. Those rows are
		// appended to dataSaveList, the rows shown before the scroll.
		final AtomicReference<List<Map<String, Object>>> page = new AtomicReference<List<Map<String, Object>>>();
		final Handler msgHandle = new Handler() {
			public void handleMessage(Message msg) {
				// 处理联网数据
				isLoading = false;
				dataList = page.get();
				if (dataList == null) {
					dataList = getMinaDataList(msg);
				}
				// A non-null page, even a short one, is appended and keeps the footer. Only a null
				// page sets isLastPage, removes the footer and leaves the rows as they were.
				if (dataSaveList != null && dataList != null) {
					for (Map<String, Object> map : dataList) {
						dataSaveList.add(map);
					}
					dataList = dataSaveList;
					setNextData();
				} else {
					isLastPage = true;
					dataList = dataSaveList;
					setNextData();
					listView.removeFooterView(loadingLayout);
				}
				super.handleMessage(msg);
			}
		};
		new Thread() {
			@Override
			public void run() {
				selectDataList(msgHandle, page);
			}
		}.start();
	}

	// 加载数据
	private void setNextData() {
		if (dataList != null) {
			adapter = new MySimpleAdapter(this, dataList,
					R.layout.near_list_item, new String[] { "img", "storename",
							"smgeneralstar", "address", "distance" },
					new int[] { R.id.near_list_img, R.id.near_list_name,
							R.id.near_list_rb, R.id.near_list_address,
							R.id.near_list_distance }, 10);
			listView.setAdapter(adapter);
			// Scrolls to the first row of the newest page when that page is full. For example,
			// with pagesize 10 and 20 rows it selects position 10. A short page of 4 rows gives 14
			// rows and selects position 4.
			listView.setSelection(dataList.size()
					- Integer.parseInt(getResources().getString(
							R.string.pagesize)));
		}
	}

	// 跳转到详细页面的方法
	private class ItemClickListener implements OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ListView listView = (ListView) parent;
			HashMap<String, String> data = (HashMap<String, String>) listView
					.getItemAtPosition(position);
			// 底部加载行没有数据
			if (data == null) {
				return;
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("idobject", data.get("idobject"));
			// Coordinates are passed only when myLat plus myLng is positive.
			if ((myLat + myLng) > 0) {
				bundle.putString("lat", String.valueOf(myLat));
				bundle.putString("lng", String.valueOf(myLng));
			}
			bundle.putString("idobjtype", data.get("idobjtype"));
			// The array is built from every loaded row in dataList, not only from the clicked row.
			bundle.putStringArray("dataArray",
					getIdobjectArr(BusinessListActivity.this.dataList));
			intent.putExtras(bundle);
			intent.setClass(BusinessListActivity.this, DetailActivity.class);
			startActivity(intent);
		}
	}

	// 分页滚动加载
	private class ScrollListener implements OnScrollListener {
		// 滚动停止之后
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A page is requested when scrolling stops with the last item, the footer, visible. It
			// requires that a footer has been added, that the last page has not been reached and
			// that no page is on its way.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && !isLastPage && !isLoading) {
				// pBar is non-null only after a full page has added a footer.
				if (pBar != null
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					isLoading = true;
					// pageno is raised before the fetch because selectDataList reads it.
					pageno++;
					// This is the same list object, not a copy, so the next page is appended to
					// the list already shown.
					dataSaveList = dataList;
					setNextDataView();
				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}

	// 商圈商区选择事件监听
	private class DistrictItemSelectedListener implements
			OnItemSelectedListener {
		private Spinner spinner;

		public DistrictItemSelectedListener(Spinner spinner) {
			this.spinner = spinner;
		}

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (firstFlag.equals("")) {
				if (position > 0) {
					// Spinner position p maps to districtList index p-1, so position 1 is entry 0.
					// Position 0, "all", clears both filters.
					stcondition = (String) districtList.get(position - 1).get(
							"stcondition");
					idobjtype = (String) districtList.get(position - 1).get(
							"idobjtype");
				} else {
					stcondition = "";
					idobjtype = "";
				}
				pageno = 1;
				// The worker thread reads pageno and the filters set just above.
				viewSearch(true);
				dataSaveList = new ArrayList<Map<String, Object>>();
				isLastPage = false;
				// The gate is closed before the setSelection(0) below, so resetting the channel
				// spinner does not start a second search.
				firstFlag = "firstFlag";
				spinner.setSelection(0);
			}

		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	// 业务时间选择事件监听
	private class TimeItemSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (firstFlag.equals("")) {
				// spinTimeValue runs parallel to the spinTimeLable labels, so the label at a
				// position maps to the value at the same index. The district or channel filter
				// stays as it was.
				businesstime = getResources().getStringArray(
						R.array.spinTimeValue)[position];
				pageno = 1;
				viewSearch(true);
				dataSaveList = new ArrayList<Map<String, Object>>();
				isLastPage = false;
				firstFlag = "firstFlag";
			}

		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	// 频道选择事件监听
	private class ChannelItemSelectedListener implements
			OnItemSelectedListener {
		private Spinner spinner;

		public ChannelItemSelectedListener(Spinner spinner) {
			this.spinner = spinner;
		}

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (firstFlag.equals("")) {
				if (position > 0) {
					// The "&gt;" translation matches the comparison made in setSpinnerData.
					stcondition = ((String) channelList.get(position - 1).get(
							"stcondition")).replace("&gt;", ">");
					idobjtype = (String) channelList.get(position - 1).get(
							"idobjtype");
				} else {
					stcondition = "";
					idobjtype = "";
				}
				pageno = 1;
				viewSearch(true);
				dataSaveList = new ArrayList<Map<String, Object>>();
				isLastPage = false;
				firstFlag = "firstFlag";
				spinner.setSelection(0);
			}

		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	// spinner点击监听
	private class SpinnerTouchListener implements OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			firstFlag = "";
			// Returning false lets the spinner still handle the touch and open its list.
			return false;
		}
	}

}
