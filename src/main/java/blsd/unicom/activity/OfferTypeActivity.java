/*
 * Shows a paged list of offers under the title passed in the launching intent. onCreate starts
 * initview at once, which asks getLocalDataList and conMinaServer for page pageno of
 * Offer/viewOffer on a worker thread. The UI-thread handler prefers the cached rows and passes
 * them to setData. A full first page adds a progress-bar footer and sets pBar; scrolling onto that
 * footer loads the next page through setNextDataView, which appends it to dataSaveList before
 * setNextData redraws. Tapping a row opens DetailActivity.
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import blsd.unicom.async.MySimpleAdapter;
import blsd.unicom.util.KeyValueBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class OfferTypeActivity extends CommonActivity {
	private ListView listView;
	private MySimpleAdapter adapter = null;
	/**
	 * dataList holds the rows shown. dataSaveList keeps them while a next page is fetched and then
	 * becomes the combined list.
	 */
	private List<Map<String, Object>> dataList = null,dataSaveList=null;
	private int pageno = 1;
	private ProgressBar pBar;
	private LinearLayout loadingLayout;
	/**
	 * Set when a next-page reply gives null rows; after that the scroll listener makes no more
	 * requests.
	 */
	private boolean isLastPage = false;
	// True while a next page is on its way, so a second scroll to the end does not ask again.
	private boolean isLoading = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		showPD(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.toptype_page);
		// The title extra is read once here and shown above the list; it is not loaded from the
		// server.
		Bundle bundle=this.getIntent().getExtras();
		TextView t1 = (TextView) findViewById(R.id.t1);
		t1.setText(bundle.getString("title"));
		initview();
	}
	private void initview() {
			final AtomicReference<List<Map<String, Object>>> page = new AtomicReference<List<Map<String, Object>>>();
			final Handler msgHandle = new Handler() {
				public void handleMessage(Message msg) {
					// Cached rows from getLocalDataList take precedence. The server reply is used
					// only when the cache returned null.
					dataList = page.get();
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
					listparam.add(getParam("pagesize", getResources().getString(R.string.pagesize)));
					listparam.add(getParam("pageno", String.valueOf(pageno)));
					// Runs on a worker thread; the cached page goes to this request's handler.
					page.set(getLocalDataList("Offer", "viewOffer",
							listparam));
					conMinaServer("Offer", "viewOffer", listparam, msgHandle);
				}
			}.start();	
	}

	/**
	 * Exactly pagesize rows, for example 10 of 10, add the footer and create pBar, which turns
	 * paging on. A shorter first page leaves pBar null, so no further page is ever requested. No
	 * rows shows the network dialog instead of a list.
	 */
	private void setData() {	

		if (dataList != null) {
				// The list view is looked up only when rows exist, and setNextData uses the field
				// set here.
				listView = (ListView) findViewById(R.id.common_list_id);
				if (dataList.size() == Integer.parseInt(getResources()
						.getString(R.string.pagesize))) {
					loadingLayout = new LinearLayout(this);
					pBar = new ProgressBar(this);
					pBar.setVisibility(View.VISIBLE);
					loadingLayout.addView(pBar);
					loadingLayout.setGravity(Gravity.CENTER);
					listView.addFooterView(loadingLayout);

				}
			adapter = new MySimpleAdapter(this, dataList, R.layout.common_list_item,new String[] {
					"strestimage", "strestnationalname",
					"smgeneralstar", "stnationaladdress" }, new int[] {
					R.id.img, R.id.name, R.id.rb, R.id.address  },10);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new ItemClickListener());
			listView.setOnScrollListener(new ScrollListener());
		} else {
			showIsNotNetworkDialog(this);
		}
	}

	/**
	 * Requests page pageno, already raised by the scroll listener. The handler appends a non-null
	 * page to dataSaveList and shows the combined list; a null page or a missing saved list sets
	 * isLastPage, restores the saved rows and removes the footer.
	 */
	private void setNextDataView() {
		final AtomicReference<List<Map<String, Object>>> page = new AtomicReference<List<Map<String, Object>>>();
		final Handler msgHandle = new Handler() {
			public void handleMessage(Message msg) {
				// Reset on every reply, so the next scroll onto the footer can ask again unless
				// isLastPage is set below.
				isLoading = false;
				dataList = page.get();
				if(dataList==null){
					dataList=getMinaDataList(msg);	
				}
				if (dataSaveList != null && dataList!=null) {
					for(Map<String, Object> map : dataList){
						 dataSaveList.add(map);
						}
								// Example: 10 saved rows plus 10 new ones make 20 rows in
								// dataSaveList, which becomes dataList for taps and for the next
								// page.
								dataList=dataSaveList;
								setNextData();
				} else {
					isLastPage = true;
					dataList=dataSaveList;
					setNextData();
					listView.removeFooterView(loadingLayout);
				}
				super.handleMessage(msg);
				}
			
		};
		new Thread() {
			public void run() {
				List<KeyValueBean> listparam=new ArrayList<KeyValueBean>();
				listparam.add(getIdSource());
				listparam.add(getIdlangid());
				listparam.add(getIdcity());
				listparam.add(getParam("pagesize", getResources().getString(R.string.pagesize)));
				// pageno is read when the thread runs, after the scroll listener has raised it.
				listparam.add(getParam("pageno", pageno));
				// The rows shown stay in dataList until the handler appends this page to them.
				page.set(getLocalDataList("Offer", "viewOffer",
						listparam));
				conMinaServer("Offer", "viewOffer", listparam, msgHandle);
			}
		}.start();
	}
	/**
	 * Redraws with a new adapter over the combined list and scrolls to size minus pagesize: 20
	 * rows with pagesize 10 select row 10, the first appended row. Unlike setData, it never adds a
	 * footer.
	 */
	private void setNextData() {
		if (dataList != null) {
			adapter = new MySimpleAdapter(this, dataList, R.layout.common_list_item,new String[] {
					"strestimage", "strestnationalname",
					"smgeneralstar", "stnationaladdress" }, new int[] {
					R.id.img, R.id.name, R.id.rb, R.id.address  },10);
			listView.setAdapter(adapter);
			listView.setSelection(dataList.size()
					- Integer.parseInt(getResources().getString(
							R.string.pagesize)));
		} 
	}
	private class ItemClickListener implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {	
			ListView listView = (ListView) parent;
			HashMap<String, String> data = (HashMap<String, String>) listView.getItemAtPosition(position);
			// 底部加载行没有数据
			if (data == null) {
				return;
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The object id comes from the row's idrestaurant key, and DetailActivity receives it
			// as idobject.
			bundle.putString("idobject", data.get("idrestaurant"));
			bundle.putString("idobjtype", data.get("idobjtype"));
			// The ids are built from every loaded row, since dataList holds the combined list
			// after paging.
			bundle.putStringArray("dataArray",getIdobjectArr(dataList));
			intent.putExtras(bundle);
			intent.setClass(OfferTypeActivity.this,DetailActivity.class);			
			startActivity(intent);
		}		
	}
	private class ScrollListener implements OnScrollListener {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page only when scrolling stops on the last position (the footer).
			// That needs a full first page, which created pBar, isLastPage still false and no page
			// on its way.
			if (scrollState == SCROLL_STATE_IDLE) {
				
				if (!isLastPage && !isLoading) {
					if (pBar != null) {
						if (view.getLastVisiblePosition() == view.getCount() - 1) {	
							isLoading = true;
							pageno = pageno + 1;
							// Keep the shown rows, because the handler replaces dataList.
							dataSaveList = dataList;
							setNextDataView();

						}
					}
				}
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

	}
}
