/*
 * Lists stores near the latitude and longitude passed in the launching intent, one page at a time,
 * filtered by a distance spinner and a business-time spinner. Spinner selections reset paging and
 * go through spinnerChange to initview, which reads the intent extras and starts a worker thread
 * that calls putDataList. The handler it passes back picks the cached or server rows on the UI
 * thread and hands them to setData. A full page adds a progress-bar footer, and scrolling onto it
 * runs setNextDataView, which fetches pageno + 1 and appends it to the saved rows through
 * setNextData.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class NearListActivity extends CommonActivity {
	private ListView listView;
	private Spinner spaceSpinner,timeSpinner;
	private String latitude,longitude,stcondition,idobjtype;
	/**
	 * Filter values sent to the server; each spinner listener sets one from its value array at the
	 * selected position.
	 */
	private String distance = "";
	private String businesstime = "";
	private MySimpleAdapter adapter = null;
	private List<Map<String, Object>> dataList = null,dataSaveList=null;
	/**
	 * Page number sent as pageno; it goes back to 1 on each filter change and rises by one for
	 * each next page the scroll listener requests.
	 */
	private int pageno = 1;
	private ProgressBar pBar;
	private LinearLayout loadingLayout;
	/**
	 * Set when a next-page reply gives null rows or there is no saved list; the scroll listener
	 * then stops asking until a spinner change clears it.
	 */
	private boolean isLastPage = false;
	// True while a next page is on its way, so a second scroll to the end does not ask again.
	private boolean isLoading = false;
	/**
	 * Stays 0 until the first spinner selection event; spinnerChange ignores that event and loads
	 * on every later one.
	 */
	private int flag=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		showPD(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.near_type_page);
		// Only wires the spinners; no request starts in onCreate, so the first list is requested
		// when spinnerChange sees its second selection event.
		setspinner();
	}
	/**
	 * Reads the search centre and object type from the intent extras again on each call, then
	 * loads page pageno on a worker thread. Each call makes its own page holder and handler, so
	 * one request's cached rows are never read by another request's handler.
	 */
	private void initview() {
		Bundle bundle=this.getIntent().getExtras();
		latitude=bundle.getString("latitude");	
		longitude=bundle.getString("longitude");
		stcondition=bundle.getString("stcondition");
		idobjtype=bundle.getString("idobjtype");
			TextView t1 = (TextView) findViewById(R.id.t1);
			t1.setText(getResources().getString(R.string.near_tenant));
			final AtomicReference<List<Map<String, Object>>> page = new AtomicReference<List<Map<String, Object>>>();
			final Handler msgHandle = new Handler() {
				public void handleMessage(Message msg) {
					// putDataList has already put the local cache's rows in page. The server
					// reply is used only when the cache returned null.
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
						listView = (ListView) findViewById(R.id.near_list_id);
						putDataList(distance, businesstime,msgHandle,page);
					
				}
			}.start();	
	}
	/**
	 * Runs on a worker thread. It puts the cached rows (possibly null) in page, which belongs to
	 * this request alone, before the server request; the rows shown stay in dataList.
	 */
	private void putDataList(String distance,String businesstime,Handler msgHandle,AtomicReference<List<Map<String, Object>>> page){
		// Source, language and city come from CommonActivity, then the filter and paging values;
		// pageno is read from the field at call time, so the scroll listener must raise it before
		// setNextDataView runs.
		List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
		listparam.add(getIdSource());
		listparam.add(getIdlangid());
		listparam.add(getIdcity());
		listparam.add(getParam("stcondition", stcondition));
		listparam.add(getParam("pagesize", getResources().getString(R.string.pagesize)));
		listparam.add(getParam("pageno", String.valueOf(pageno)));
		listparam.add(getParam("lat", latitude));
		listparam.add(getParam("lng", longitude));
		listparam.add(getParam("distance", distance));
		listparam.add(getParam("businesstime", businesstime));
		listparam.add(getParam("idobjtype", idobjtype));
		// The cache lookup and the server request get the same service names and the same
		// parameter list, so both describe one query.
		page.set(getLocalDataList("StoreList", "viewStoreList",
				listparam));
		conMinaServer("StoreList", "viewStoreList", listparam, msgHandle);
	}
	/**
	 * Rebuilds the list for a first page. Exactly pagesize rows mean more may follow, so a fresh
	 * footer holding a ProgressBar is added and pBar becomes non-null; fewer rows remove the
	 * footer and clear pBar, which ends paging. Example: with pagesize 10, 10 rows get a footer
	 * and 7 rows do not.
	 */
	private void setData() {
		listView = (ListView) findViewById(R.id.near_list_id);
		if (dataList != null) {
				if (dataList.size() == Integer.parseInt(getResources()
						.getString(R.string.pagesize))) {
				
					// Removes the footer left by an earlier filter, so the list never carries two.
					if(loadingLayout!=null){
						listView.removeFooterView(loadingLayout);
					}
					loadingLayout = new LinearLayout(this);
					pBar = new ProgressBar(this);
					pBar.setVisibility(View.VISIBLE);
					loadingLayout.addView(pBar);
					loadingLayout.setGravity(Gravity.CENTER);
					listView.addFooterView(loadingLayout);
				} else {
					if(loadingLayout!=null){
						listView.removeFooterView(loadingLayout);
						pBar = null;
					}
				}
			// Row keys map by index to the view ids of near_list_item, for example
			// strestnationalname to near_list_name.
			adapter = new MySimpleAdapter(this, dataList, R.layout.near_list_item,new String[] {
					"strestimage", "strestnationalname",
					"smgeneralstar", "stnationaladdress","distance" }, new int[] {
					R.id.near_list_img, R.id.near_list_name, R.id.near_list_rb, R.id.near_list_address,R.id.near_list_distance },10);
			listView.setAdapter(adapter);
			// The listeners are set anew on every first-page load and replace the previous ones.
			listView.setOnItemClickListener(new ItemClickListener());
			listView.setOnScrollListener(new ScrollListener());
		} else {
			// With no rows, an empty adapter clears the old list and the footer is removed; the
			// user then gets the no-match toast and the network dialog.
			adapter = new MySimpleAdapter(this, new ArrayList<Map<String, Object>>(), R.layout.near_list_item,new String[] {
					"strestimage", "strestnationalname",
					"smgeneralstar", "stnationaladdress","distance" }, new int[] {
					R.id.near_list_img, R.id.near_list_name, R.id.near_list_rb, R.id.near_list_address,R.id.near_list_distance },10);
			listView.setAdapter(adapter);
			if(loadingLayout!=null){	
				listView.removeFooterView(loadingLayout);
				pBar = null;
			}
			Toast.makeText(this, getResources().getString(R.string.no_matchcondition_data), Toast.LENGTH_SHORT).show();
			showIsNotNetworkDialog(this);
		}
	}
	/**
	 * The first selection event only sets flag. From the second on, each event shows the progress
	 * dialog and reloads through initview with the page and saved list the listener has just
	 * reset.
	 */
	private void spinnerChange(){
		if(flag>0){
			progress.show();
			initview();
		}else{
			flag=1;
		}
		
	}
	/**
	 * Labels come from spinDistanceLable and spinTimeLable, and the listeners index the parallel
	 * spinDistanceValue and spinTimeValue arrays by position. Each label array must therefore
	 * match its value array in order and length.
	 */
	private void setspinner(){
		spaceSpinner=(Spinner)this.findViewById(R.id.near_spinner_scope);
		timeSpinner=(Spinner)this.findViewById(R.id.near_spinner_businesshours);
		ArrayAdapter<String> adapter1=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,this.getResources().getStringArray(R.array.spinDistanceLable));  
		ArrayAdapter<String> adapter2=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,this.getResources().getStringArray(R.array.spinTimeLable));  
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		spaceSpinner.setAdapter(adapter1); 
		timeSpinner.setAdapter(adapter2); 
		spaceSpinner.setOnItemSelectedListener(new SpaceSpinnerSelectedListener());    
		timeSpinner.setOnItemSelectedListener(new TimeSpinnerSelectedListener());   
		spaceSpinner.setVisibility(View.VISIBLE);  
		timeSpinner.setVisibility(View.VISIBLE); 
	}
	/**
	 * Fetches page pageno, already raised by the scroll listener, with the current filters. On the
	 * UI thread it appends that page to dataSaveList; a null reply or a missing saved list marks
	 * the last page, restores the saved rows and removes the footer.
	 */
	private void setNextDataView() {
		final AtomicReference<List<Map<String, Object>>> page = new AtomicReference<List<Map<String, Object>>>();
		final Handler msgHandle = new Handler() {
			public void handleMessage(Message msg) {
				// Cleared on every reply, so the next scroll onto the footer can ask again unless
				// isLastPage is set below.
				isLoading = false;
				dataList = page.get();
				if(dataList==null){
					dataList=getMinaDataList(msg);	
				}
				// Example: 10 saved rows plus a 10-row page give 20 rows in dataSaveList. That
				// list then becomes dataList, so later taps and pages see every loaded row.
				if (dataSaveList != null && dataList!=null) {
					for(Map<String, Object> map : dataList){
						 dataSaveList.add(map);
						}
								dataList=dataSaveList;
								setNextData();
				} else {
					isLastPage = true;
					dataList=dataSaveList;
					setNextData();
					// The footer goes after setNextData, which adds none while a footer is still
					// present.
					listView.removeFooterView(loadingLayout);
				}
				super.handleMessage(msg);
				}
			
		};
		new Thread() {
			public void run() {
				putDataList(distance,businesstime,msgHandle,page);
			}
		}.start();
	}
	/**
	 * Shows the combined list after a next page. A footer is added only when the whole list is
	 * exactly pagesize rows and none is present. The list is then scrolled to size minus pagesize:
	 * 20 rows with pagesize 10 select row 10, the first row of the appended page. An empty or null
	 * list only shows the no-match toast.
	 */
	private void setNextData() {
		if (dataList != null && dataList.size() > 0) {
			if (dataList.size() == Integer.parseInt(getResources()
					.getString(R.string.pagesize))) {
					if (listView.getFooterViewsCount() == 0) {
					loadingLayout = new LinearLayout(this);
					pBar = new ProgressBar(this);
					pBar.setVisibility(View.VISIBLE);
					loadingLayout.addView(pBar);
					loadingLayout.setGravity(Gravity.CENTER);
					listView.addFooterView(loadingLayout);
				}
			}
			// A new adapter over the combined list replaces the old one, which resets the scroll
			// position; the setSelection below restores it.
			adapter = new MySimpleAdapter(this, dataList, R.layout.near_list_item,new String[] {
					"strestimage", "strestnationalname",
					"smgeneralstar", "stnationaladdress","distance" }, new int[] {
					R.id.near_list_img, R.id.near_list_name, R.id.near_list_rb, R.id.near_list_address,R.id.near_list_distance },10);
			listView.setAdapter(adapter);
			listView.setSelection(dataList.size()
					- Integer.parseInt(getResources().getString(
							R.string.pagesize)));
		} else {
			Toast.makeText(this, getResources().getString(R.string.no_matchcondition_data), Toast.LENGTH_SHORT).show();
		}
	}
	private class ItemClickListener implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {	
			ListView listView = (ListView) parent;
			// Rows are read as HashMap<String, String>, so the idobject and idobjtype values must
			// be strings.
			HashMap<String, String> data = (HashMap<String, String>) listView.getItemAtPosition(position);
			// 底部加载行没有数据
			if (data == null) {
				return;
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("idobject", data.get("idobject"));
			bundle.putString("idobjtype", data.get("idobjtype"));
			bundle.putString("lat", latitude);
			bundle.putString("lng", longitude);
			// The ids come from the whole dataList, which after paging holds every loaded row.
			bundle.putStringArray("dataArray",getIdobjectArr(dataList));
			intent.putExtras(bundle);
			intent.setClass(NearListActivity.this,DetailActivity.class);			
			startActivity(intent);
		}		
	}

	private class ScrollListener implements OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page only when scrolling stops on the last position, which is the
			// footer while one is shown. pBar is non-null only after a full page was displayed, and
			// no request is made while a page is on its way.
			if (scrollState == SCROLL_STATE_IDLE) {
				if (!isLastPage && !isLoading) {
					if (pBar != null) {
						if (view.getLastVisiblePosition() == view.getCount() - 1) {	
							isLoading = true;
							pageno = pageno + 1;
							// Keep the shown rows, because the handler replaces dataList with the
							// new page.
							dataSaveList = dataList;
							setNextDataView();

						}
					}
				}
			}

		}

	}
	class SpaceSpinnerSelectedListener implements OnItemSelectedListener {  
		@Override  
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {  
			// The label read here is overwritten on the next line by the value at the same
			// position in spinDistanceValue.
			distance=spaceSpinner.getSelectedItem().toString();
			String[] distanceArr=getResources().getStringArray(R.array.spinDistanceValue);
	        	distance = distanceArr[position];		   
	        	// A new filter restarts at page 1 with an empty saved list and allows paging
	        	// again.
	        	pageno = 1;
				dataSaveList = new ArrayList<Map<String, Object>>();
				isLastPage=false;
				spinnerChange();
 
		} 
		@Override  
		public void onNothingSelected(AdapterView<?> parent) {  
		} 
	} 
	class TimeSpinnerSelectedListener implements OnItemSelectedListener {  
		@Override  
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { 
			// As with distance, the label is replaced by the value at the same position in
			// spinTimeValue, and paging restarts at page 1.
			businesstime=timeSpinner.getSelectedItem().toString();
			String[] businesstimeArr=getResources().getStringArray(R.array.spinTimeValue);
	        	businesstime = businesstimeArr[position];	        	
	        	pageno = 1;
	        	dataSaveList = new ArrayList<Map<String, Object>>();
				isLastPage=false;
				spinnerChange();
		} 
		@Override  
		public void onNothingSelected(AdapterView<?> parent) {  
  
		} 
	} 
}
