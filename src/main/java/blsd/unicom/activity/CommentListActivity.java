/*
 * Lists the comments for one object, given by idobjtype and idobject in the Intent, one page at a
 * time. getDatas runs on a worker thread and asks the server for pageno without using the cache. A
 * Handler on the UI thread shows the first page through setData. Later pages start when scrolling
 * stops on the footer, and setNextDataView and setNextData append them to the rows already shown.
 * Tapping a comment opens it in CommentItemActivity.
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
import android.widget.Toast;

import blsd.unicom.async.MySimpleAdapter;
import blsd.unicom.util.KeyValueBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentListActivity extends CommonActivity {
	private String idobjtype;
	private String idobject;
	private MySimpleAdapter adapter;
	private ListView listView;
	/**
	 * 1-based page number. The scroll listener raises it before each next-page fetch.
	 */
	private int pageno = 1;
	private boolean isLastPage = false;
	// True while a next page is on its way, so a second scroll to the end does not ask again.
	private boolean isLoading = false;
	private ProgressBar pBar;
	private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	/**
	 * Rows shown before a next-page fetch. The new page is appended to this list.
	 */
	private List<Map<String, Object>> dataSaveList = null;
	private LinearLayout loadingLayout;

	// 初次加载方法
	@Override
	public void onCreate(Bundle savedInstanceState) {
		showPD(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comment_list_page);
		initview();
	}

	// 相关数据设置方法
	private void initview() {
		Bundle bundle = getIntent().getExtras();
		// 设置title
		TextView t1 = (TextView) findViewById(R.id.t1);
		t1.setText(getResources().getString(R.string.title_comment_list));

		idobjtype = bundle.getString("idobjtype");
		idobject = bundle.getString("idobject");

		// Built on the UI thread, so handleMessage can update the list view.
		final Handler msgHandle = new Handler() {
			public void handleMessage(Message msg) {
				dataList = getMinaDataList(msg);
				setData();
				progress.dismiss();
				super.handleMessage(msg);
			}
		};
		new Thread() {
			@Override
			public void run() {
				getDatas(msgHandle);
			}
		}.start();
	}

	// 从服务端获取数据
	public void getDatas(Handler msgHandle) {
		List<KeyValueBean> listparam = new ArrayList<KeyValueBean>();

		listparam.add(getParam("idobjtype", idobjtype));
		listparam.add(getParam("idobject", idobject));
		listparam.add(getParam("pagesize", getResources().getString(
				R.string.pagesize)));
		// pageno is read when the worker thread runs, so callers raise it before starting the
		// thread.
		listparam.add(getParam("pageno", String.valueOf(pageno)));
		listparam.add(getIdSource());
		listparam.add(getIdlangid());
		listparam.add(getIdcity());
		conMinaServerNoCache("Comments", "viewComments", listparam, msgHandle);
	}

	// 列表式展示
	private void setData() {
		// setData is called only from the first load, so this lookup and the footer below happen
		// once.
		listView = (ListView) findViewById(R.id.comment_list_page_id);
		if (dataList != null) {
			// The footer is added only for a full page. With pagesize 10, 10 rows add it and 9 do
			// not.
			if (dataList.size() == Integer.parseInt(getResources().getString(
					R.string.pagesize))) {
				loadingLayout = new LinearLayout(this);
				pBar = new ProgressBar(this);
				pBar.setVisibility(View.VISIBLE);
				loadingLayout.addView(pBar);
				loadingLayout.setGravity(Gravity.CENTER);
				listView.addFooterView(loadingLayout);
			}
			adapter = new MySimpleAdapter(this, dataList,
					R.layout.common_comment_item, new String[] {
							"usernicename", "dtinsert", "idstars", "stcomment" },
					new int[] { R.id.detail_comment_person,
							R.id.detail_comment_time, R.id.detail_comment_rb,
							R.id.detail_comment_content }, 10);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new ItemClickListener());
			listView.setOnScrollListener(new ScrollListener());
		} else {
			Toast.makeText(CommentListActivity.this, R.string.no_data,
					Toast.LENGTH_SHORT).show();
			showIsNotNetworkDialog(this);
		}
	}

	// 加载数据
	private void setNextDataView() {
		final Handler msgHandle = new Handler() {
			public void handleMessage(Message msg) {
				// 处理联网数据
				isLoading = false;
				dataList = getMinaDataList(msg);

				// A non-null page is appended. A null page sets isLastPage and removes the footer,
				// which stops further requests.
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
				getDatas(msgHandle);
			}
		}.start();
	}

	// 加载数据
	private void setNextData() {
		if (dataList != null) {
			adapter = new MySimpleAdapter(this, dataList,
					R.layout.common_comment_item, new String[] { "usernicename",
							"dtinsert", "idstars", "stcomment" }, new int[] {
							R.id.detail_comment_person,
							R.id.detail_comment_time, R.id.detail_comment_rb,
							R.id.detail_comment_content }, 10);
			listView.setAdapter(adapter);
			// Selects the first row of the newest page when it is full. For example, 20 rows with
			// pagesize 10 select position 10.
			listView.setSelection(dataList.size()
					- Integer.parseInt(getResources().getString(
							R.string.pagesize)));
		}
	}

	// 跳转的方法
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
			// The keys match the ones CommentItemActivity reads, with the star count sent as rb.
			bundle.putString("name", data.get("usernicename"));
			bundle.putString("time", data.get("dtinsert"));
			bundle.putString("rb", data.get("idstars"));
			bundle.putString("content", data.get("stcomment"));
			intent.putExtras(bundle);
			intent.setClass(CommentListActivity.this, CommentItemActivity.class);
			startActivity(intent);
			CommentListActivity.this
					.overridePendingTransition(R.anim.fade, R.anim.hold);

		}
	}

	private class ScrollListener implements OnScrollListener {
		// 滚动停止之后
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A page is requested only after scrolling stops with the footer visible, more pages
			// possible and no page on its way.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
					&& !isLastPage && !isLoading) {
				// pBar is non-null only if the first page was full.
				if (pBar != null
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					isLoading = true;
					pageno++;
					// This is the same list object, not a copy, so new rows are appended to the
					// list already shown.
					dataSaveList = dataList;
					setNextDataView();
				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}

}
