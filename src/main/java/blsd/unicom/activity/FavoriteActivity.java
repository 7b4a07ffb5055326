/*
 * Shows the signed-in user's favourites as a paged list fetched from the server, and lets a long
 * press remove one. loadLayout sends a user with an empty userId to the login screen; otherwise
 * initview requests page one on a worker thread, and a Handler on the UI thread passes the rows to
 * setData. setData attaches a spinner footer only when a page comes back full, and ScrollListener
 * treats that footer (through pBar) as the cue to request the next page once it scrolls into view.
 * setNextDataView appends each new page to the saved rows and rebuilds the adapter. A long press
 * stores the row in selectedData, which the context menu and delData then read, and a delete
 * answered with "1" reloads from page one.
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import blsd.unicom.async.MySimpleAdapter;
import blsd.unicom.util.KeyValueBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteActivity extends CommonActivity{
	
	/**
	 * Replaced with a new instance on every refresh or appended page, never updated in place.
	 */
	private MySimpleAdapter adapter;
	
	/**
	 * Row under the last long press, read by the context menu header and by delData for idobjtype
	 * and idobject; null when the footer was pressed.
	 */
	private HashMap<String, String> selectedData;
	
	private ListView listView;
	
	/**
	 * Rows the list shows: a single page after initview, all pages so far after setNextDataView.
	 */
	private List<Map<String, Object>> dataList = null;
	/**
	 * Rows already shown, captured by the scroll listener before a next page is fetched so the new
	 * page can be appended to them.
	 */
	private List<Map<String, Object>> dataSaveList = null;
	
	/**
	 * One-based page number sent as pageno; reset to 1 by initview and after a delete, and
	 * incremented just before each next-page request.
	 */
	private int pageno = 1;
	
	/**
	 * Set when a next-page request yields no list; blocks further scroll-triggered loads until
	 * initview resets it.
	 */
	private boolean isLastPage = false;
	// True while a next page is on its way, so a second scroll to the end does not ask again.
	private boolean isLoading = false;
	/**
	 * Non-null only while the loading footer is attached, so the scroll listener reads it as the
	 * sign that more pages may exist.
	 */
	private ProgressBar pBar;
	
	/**
	 * Footer row holding pBar; setData removes the old one before adding a new one.
	 */
	private LinearLayout loadingLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The handlers dismiss progress once page one has been drawn.
		showPD(FavoriteActivity.this);
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favorite_page);
		
		Bundle bundle = this.getIntent().getExtras();
		// Opened with extras, as the start tab of MainActivity, the screen loads at once, or asks
		// for a login. Without them MainActivity's tab listener calls loadLayout.
		if (bundle != null) {
			loadLayout();
		}
	}
	
	/**
	 * 网络不可用的时候显示
	 */
	public void isNetworkAvailableShow() {
		// Resets to a bare layout titled from typeArr[3] and dismisses the progress dialog without
		// loading any data.
		setContentView(R.layout.favorite_page);
		// 给头赋值
		TextView t1 = (TextView) findViewById(R.id.t1); // 设置显示内容(标题)
		t1.setText(getResources().getStringArray(R.array.typeArr)[3]);
		progress.dismiss();
	}
	
	public void loadLayout() {
		// An empty userId means nobody is signed in, so login opens with obj naming this screen
		// and tagIndx 3, and this activity finishes.
		if (CommonActivity.userId.equals("")) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("obj", "FavoriteActivity");
			bundle.putInt("tagIndx", 3);
			intent.putExtras(bundle);
			intent.setClass(this, MoreLoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			// 给头赋值
			TextView t1 = (TextView) findViewById(R.id.t1); // 设置显示内容(标题)
			t1.setText(getResources().getStringArray(R.array.typeArr)[3]
					+ getResources().getString(R.string.favoriteInfo));
			
			this.initview();
		}
	}

	/**
	 * 初始化
	 */
	private void initview() {
		// Resetting paging here lets a reload after a delete start again from page one.
		isLastPage = false;
		pageno=1;
		// Created on the calling UI thread, so handleMessage runs there and may touch views once
		// the worker thread's request completes.
		Handler msgHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A null result falls through to setData's empty-state branch.
				dataList = getMinaDataList(msg);
				// 画出数据
				setData();
				progress.dismiss();
				super.handleMessage(msg);
			}
		};	
		
		new Thread() {
			public void run() {
				listView = (ListView) findViewById(R.id.recommend_list_id);
				List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
				listparam.add(getParam("iduser", userId));
				listparam.add(getIdSource());
				listparam.add(getIdlangid());
				listparam.add(getIdcity());
				listparam.add(getParam("pagesize",getResources().getString(R.string.pagesize)));
				listparam.add(getParam("pageno",String.valueOf(pageno)));
				
				// The reply goes to msgHandle; setNextDataView sends the same parameters,
				// differing only in pageno.
				conMinaServerNoCache("Favourites", "viewFavourites",listparam, msgHandle);
			};
		}.start();
		
	}
	
	/**
	 * A first back press, not a held repeat, exits the app and is consumed; any other key returns
	 * false without reaching super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			
			exitApp();
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 画出主体内容
	 */
	private void setData(){
		TextView nodataText = (TextView) this.findViewById(R.id.noData_text);
		this.listView=(ListView) this.findViewById(R.id.favorite_list);//找到控件列表
		// A null list shows the noData text over an empty, hidden list instead of rows.
		if(dataList!=null){
		// A full page suggests more may follow, so a fresh spinner footer is attached; a shorter
		// page removes it and clears pBar so scrolling cannot trigger a load. With pagesize 10, 10
		// rows add the footer and 7 rows do not.
		if(dataList.size() == Integer.parseInt(getResources().getString(R.string.pagesize))){
			if (loadingLayout != null) {
				listView.removeFooterView(loadingLayout);
			}
			// 列表底部样式
			loadingLayout = new LinearLayout(this);
			pBar = new ProgressBar(this);
			pBar.setVisibility(View.VISIBLE);
			loadingLayout.addView(pBar);
			loadingLayout.setGravity(Gravity.CENTER);
			listView.addFooterView(loadingLayout);
		} else {
			if (loadingLayout != null) {
				listView.removeFooterView(loadingLayout);
				pBar = null;
			}
		}
		// Same layout, keys, ids and 20 as setNextData, so appended pages draw the same way.
		this.adapter=new MySimpleAdapter(
				this,//上下文
				this.dataList,//数据源
				R.layout.common_list_item,//数据展示需要的item布局
				//下面这四个东西很像是一个map，相互对应
				new String[]{"strestimage","strestnationalname","smgeneralstar","stnationaladdress"},
				new int[]{R.id.img,R.id.name,R.id.rb,R.id.address},20);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener());
		listView.setOnScrollListener(new ScrollListener());
		listView.setOnItemLongClickListener(new ItemLongClickListener());
		// The menu is built after ItemLongClickListener has stored selectedData, since that
		// listener returns false for real rows and lets the menu open.
		listView.setOnCreateContextMenuListener(MenuLis);
		listView.setVisibility(View.VISIBLE);
		nodataText.setVisibility(View.GONE);
		} else {
			// An empty adapter replaces any old rows before the list is hidden.
			adapter=new MySimpleAdapter(
					this,//上下文
					new ArrayList<Map<String, Object>>(),//数据源
					R.layout.near_list_item,//数据展示需要的item布局
					//下面这两个数组相互对应
					new String[]{"strestimage","strestnationalname","smgeneralstar","stnationaladdress","distance"},
					new int[]{R.id.near_list_img,R.id.near_list_name,R.id.near_list_rb,R.id.near_list_address,R.id.near_list_distance},10);
			listView.setAdapter(adapter);
			if (loadingLayout != null) {
				listView.removeFooterView(loadingLayout);
				pBar = null;
			}
			listView.setVisibility(View.GONE);
			nodataText.setVisibility(View.VISIBLE);
		}
	}
	
	/** 长按菜单监听 **/
	View.OnCreateContextMenuListener MenuLis = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			// Depends on selectedData having been set by ItemLongClickListener for this same
			// press.
			menu.setHeaderTitle(selectedData.get("strestnationalname"));
			menu.add(0, 0, 0, getResources().getString(R.string.deletefavorite));
		}
	};
	
	/**
	 * Id 0 is the only item MenuLis adds, the delete entry.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		// 得到当前被选中的item信息
		switch (item.getItemId()) {
		case 0:
			delData();
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Removes the long-pressed favourite by its idobjtype and idobject; the code returned in
	 * dropfavouritesflag picks the toast.
	 */
	private void delData(){
		progress.show();
		Handler msgHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String dataStr = getMinaDataStr(msg, "dropfavouritesflag");
				// On "1" the paging state is cleared and initview reloads page one; "2" and "3"
				// only show their messages and leave the list as it is.
				if ("1".equals(dataStr)) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.dropFavourites_01),
							Toast.LENGTH_SHORT).show();
					pageno=1;
					dataSaveList=new ArrayList<Map<String,Object>>();
					isLastPage = false;
					initview();
				} else if ("2".equals(dataStr)){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.dropFavourites_02),
							Toast.LENGTH_SHORT).show();
				} else if ("3".equals(dataStr)){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.dropFavourites_03),
							Toast.LENGTH_SHORT).show();
				}
				
				progress.dismiss();
				super.handleMessage(msg);
			}
		};	
		
		new Thread() {
			public void run() {
				List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
				listparam.add(getParam("idobjtype", selectedData.get("idobjtype")));
				listparam.add(getParam("idobject", selectedData.get("idobject")));
				listparam.add(getParam("iduser", userId));
				listparam.add(getIdSource());
				listparam.add(getIdlangid());
				listparam.add(getIdcity());
				
				conMinaServerNoCache("Favourites", "dropFavourites",listparam, msgHandle);
			};
		}.start();
	}
	
	/**
	 * 动态加载的列表
	 */
	private void setNextDataView() {
		// Runs on the UI thread and clears isLoading first, so a later scroll can request again.
		Handler msgHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				isLoading = false;
				dataList = getMinaDataList(msg);
				
				// 如果下一页有数据的话
				if(dataSaveList!=null && dataList !=null){
					for(Map<String, Object> map:dataList){
						dataSaveList.add(map);
					}
					dataList=dataSaveList;
					setNextData();
				}else{
					// A null reply ends paging: the saved rows stay and the footer is detached.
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
				List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();
				listparam.add(getParam("iduser", userId));
				listparam.add(getIdSource());
				listparam.add(getIdlangid());
				listparam.add(getIdcity());
				listparam.add(getParam("pagesize",getResources().getString(R.string.pagesize)));
				listparam.add(getParam("pageno",String.valueOf(pageno)));
				
				conMinaServerNoCache("Favourites", "viewFavourites",listparam, msgHandle);
			};
		}.start();
	}
	
	/**
	 * 动态加载的列表的数据装载
	 */
	private void setNextData(){
		if(dataList != null){
			adapter=new MySimpleAdapter(
				FavoriteActivity.this,//上下文
				dataList,//数据源
				R.layout.common_list_item,//数据展示需要的item布局
				//下面这四个东西很像是一个map，相互对应
				new String[]{"strestimage","strestnationalname","smgeneralstar","stnationaladdress"},
				new int[]{R.id.img,R.id.name,R.id.rb,R.id.address},20);
			
			listView.setAdapter(adapter);
			// Selects position size minus pagesize; with pagesize 10 and 14 rows that is position
			// 4.
			listView.setSelection(dataList.size()-Integer.parseInt(getResources().getString(R.string.pagesize)));
		}
	}
	
	private class ItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer added by addFooterView(View) carries no data, so getItemAtPosition
			// returns null for it.
			ListView listView = (ListView) parent;
			HashMap<String, String> data = (HashMap<String, String>) listView
					.getItemAtPosition(position);
			// 底部加载行没有数据
			if (data == null) {
				return;
			}
			// 页面跳转
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("title", data.get("strestnationalname"));
			bundle.putString("idobject", data.get("idobject"));
			bundle.putString("idobjtype", data.get("idobjtype"));
			// getIdobjectArr receives the whole shown list, not only this row.
			bundle.putStringArray("dataArray", getIdobjectArr(dataList));
			//区分是从收藏页面跳转过去的详细页面
			bundle.putString("isfavorite", "Y");
			intent.putExtras(bundle);
			String idobjtype = data.get("idobjtype");
			// idobjtype "1" opens ViewPointActivity; any other value, null included, opens
			// DetailActivity.
			if ("1".equals(idobjtype)) {
				intent.setClass(FavoriteActivity.this, ViewPointActivity.class);
			} else {
				intent.setClass(FavoriteActivity.this, DetailActivity.class);
			}
			startActivity(intent, FavoriteActivity.this);
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
	}
	
	private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			ListView listView = (ListView) parent;
			// Returning true for the footer consumes the press so no menu opens; returning false
			// for a row lets MenuLis build the menu.
			HashMap<String,String> data = (HashMap<String,String>) listView.getItemAtPosition(position);
			selectedData = data;
			// 底部加载行不弹出菜单
			return data == null;
		}
	}
	
	private class ScrollListener implements AbsListView.OnScrollListener {

		/*
		 * view--正在监听的view scrollstate-滚动状态值:(OnScrollListener.SCROLL_STATE_FLING;
		 * //当用户用力滑动望一个方向，手指离开了屏幕)
		 * (OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;//当用户触摸屏幕然后移动)
		 * (OnScrollListener.SCROLL_STATE_IDLE;//视图（视觉）静止) 当listview不滚动时状态码=0
		 */
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 当不滚动时
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// 监听到最底部
				if (!isLastPage && !isLoading && pBar != null && view.getLastVisiblePosition() == view.getCount() - 1) {
					// Reached when scrolling stops with the last position visible; getCount
					// includes the footer, so 10 rows plus footer give count 11 and last index 10.
					isLoading = true;
					pageno++;
					// Captures the shown rows so setNextDataView can append page pageno to them.
					dataSaveList=dataList;
					setNextDataView();
				}

			}
		}

		/*
		 * Parameters view - The view whose scroll state is being reported
		 * firstVisibleItem - the index of the first visible item in the list
		 * visibleItemCount - the number of visible items
		 * totalItemCount - the number of items in the list adapter
		 */
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}

}
