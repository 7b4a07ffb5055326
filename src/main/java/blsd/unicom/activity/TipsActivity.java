/*
 * Shows a paged list of tips under the title from the extras, and opens a call dialog or a detail
 * screen for a tapped row. Each fetch runs on a worker thread that stores a local result in
 * dataList and then asks the server. A Handler on the calling thread parses the reply only if that
 * local result was null, then redraws the list. Paging runs through shared fields: a full first
 * page adds a footer spinner, the scroll listener advances pageno and keeps the shown rows in
 * dataSaveList, and the next-page Handler appends the new rows or, on a null page, marks the end
 * and drops the footer.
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

public class TipsActivity extends CommonActivity {

	//存放数据的List
	private List<Map<String,Object>> dataList=null;
	/**
	 * Rows already shown, kept while the next page is fetched. The scroll listener points it at
	 * the same list object as dataList, so appends go into that list.
	 */
	private List<Map<String,Object>> dataSaveList=null;
	//定义列表显示布局
	private ListView listView;
	private MySimpleAdapter adapter;
	private LinearLayout loadingLayout;
	private ProgressBar pBar;
	//分页时使用的参数
	private int pageno=1;
	/**
	 * Set when a next-page request returns null; after that, scrolling never asks for more.
	 */
	private boolean isLastPage=false;
	// True while a next page is on its way, so a second scroll to the end does not ask again.
	private boolean isLoading=false;
	/**
	 * Rows asked for per page; a first page with exactly this many rows turns paging on.
	 */
	private int pagesize=12;
	/**
	 * Latest result of a two-character tip lookup, read by the call-dialog Handler.
	 */
	private List<Map<String,Object>> telDataList=null;
    	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		showPD(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//载入服务指南界面
		setContentView(R.layout.tips_page); 
		Bundle bundle=getIntent().getExtras();
		TextView t1 = (TextView)this.findViewById(R.id.t1);
		// The extras must be non-null and hold title.
		t1.setText(bundle.getString("title"));
		initview();
	}
	
	private void initview(){
		//定义回调Handler
		Handler msgHandle=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(dataList==null){
					dataList = TipsActivity.this.getMinaDataList(msg);
				}
				setData();
				//结束进度条
				progress.dismiss();
				super.handleMessage(msg);
			}
		};
		
		new Thread(){
			@Override
			public void run() {
				List<KeyValueBean> listparam=new ArrayList<KeyValueBean>();
				//默认一开始页面是第一页
				
				listparam.add(getParam("pagesize", pagesize));
				listparam.add(getParam("pageno", String.valueOf(pageno)));

				listparam.add(getIdSource());//得到参数
				listparam.add(getIdlangid());//得到参数
				listparam.add(getIdcity());//得到参数
				dataList = TipsActivity.this.getLocalDataList("Tips","viewTipsList",listparam);
				TipsActivity.this.conMinaServer("Tips","viewTipsList",listparam,msgHandle);//请求服务器数据
			}
		}.start();
	}
	
	//设置ListView列表数据
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void setData(){
		if(dataList!=null){
			//定义列表显示布局
			listView = (ListView)this.findViewById(R.id.tips_list);
			
			//分页实现
			if(dataList.size()==pagesize){
				// The footer is added only for a full first page, and pBar is created only here,
				// so a shorter first page leaves pBar null and the scroll listener never pages.
				// The footer goes in before setAdapter, which older ListView versions require.
				loadingLayout=new LinearLayout(this);
				pBar=new ProgressBar(this);
				pBar.setVisibility(View.VISIBLE);
				loadingLayout.addView(pBar);
				loadingLayout.setGravity(Gravity.CENTER);
				//在显示列表上加了加载显示ProgressBar
				listView.addFooterView(loadingLayout);
			}
			
			
			//创建适配器加入列表的写布局对应的控件
			adapter = new  MySimpleAdapter(this,dataList,
					R.layout.tips_list_item,
					new String[] {"tipsname"},
					new int[] {R.id.name},20);
			//设置list的适配器
			listView.setAdapter(adapter);
			//给列表的每一项设置点击事件
			listView.setOnItemClickListener(new ItemClickListener());
			
			listView.setOnScrollListener(new ScrollListener());
		}else{
			Toast.makeText(this,R.string.no_data, Toast.LENGTH_SHORT).show();
			showIsNotNetworkDialog(this);
		}
	}
	
	//Handler下的请求下一页数据
	private void setNextDataView(){
		
		Handler msgHandle=new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// Cleared first, so a later scroll can ask again whatever this reply holds.
				isLoading=false;
				if(dataList==null){
					dataList = TipsActivity.this.getMinaDataList(msg);
				}
				
				//下一页可能有数据
				if(dataSaveList!=null&&dataList!=null){
					//将数据进行合并
					for(Map<String, Object> map:dataList){
						// New rows are appended to the saved list; 12 shown plus 12 received gives
						// 24 rows.
						dataSaveList.add(map);
					}
					dataList=dataSaveList;
					//刷新数据
					setNextData();
				}else{
					// A null page ends paging: the old rows come back, the list is redrawn and the
					// footer removed. An empty but non-null page appends nothing and leaves paging
					// on.
					isLastPage=true;
					dataList=dataSaveList;
					//刷新数据
					setNextData();
					listView.removeFooterView(loadingLayout);
				}
				
				
				super.handleMessage(msg);
			}
		};
		
		new Thread(){
			@Override
			public void run() {
				List<KeyValueBean> listparam=new ArrayList<KeyValueBean>();
				
				listparam.add(getParam("pagesize", String.valueOf(pagesize)));
				listparam.add(getParam("pageno", String.valueOf(pageno)));
				listparam.add(getIdSource());//得到参数
				
				listparam.add(getIdlangid());//得到参数
				listparam.add(getIdcity());//得到参数
				// Replaces dataList with this page's local result; the rows already shown remain
				// only in dataSaveList.
				dataList = TipsActivity.this.getLocalDataList("Tips","viewTipsList",listparam);
				TipsActivity.this.conMinaServer("Tips","viewTipsList",listparam,msgHandle);//请求服务器数据
			}
		}.start();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void setNextData(){
		// Builds a new adapter over the whole merged list, then scrolls so that row size minus
		// pagesize is first; 24 rows gives position 12, the first row of page two.
		if(dataList!=null){
			//创建适配器加入列表的写布局对应的控件
			adapter = new  MySimpleAdapter(this,dataList,
					R.layout.tips_list_item,
					new String[] {"tipsname"},
					new int[] {R.id.name},10);
			listView.setAdapter(adapter);
			listView.setSelection((dataList.size()-pagesize));
		}
	}
	
	
	// AdapterView类是一个视图，其子视图由adapter提供。可以用作于ListView，GridView等等
	/*void setonItemClickListener(AdapterView.OnItemClickListener listener):
	 * 弹出的列表具有响应函数。
	 */
	//自定义一个类实现super类，完成某个抽象或具体的方法
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		//在一次item点击的时候，调用相应事件Event
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		
			 // parent is the list itself, so getItemAtPosition goes through its footer-aware
			 // adapter.
			 ListView listView = (ListView) parent;
			 /*ListView.getItemAtPosition(position)
			  * 返回一个数据集里标识为position的元素。要获取可视的View，使用getChildAt(int)方法。
			  */
			 Map<String,Object> map = (HashMap<String,Object>) listView
			                                      .getItemAtPosition(position);				
			 // 底部加载行没有数据
			 if (map == null) {
				 return;
			 }
			 
			 // The length of tipsid picks the action: two characters fetch the tip and offer a
			 // call; zero, one or three open the detail screen; longer ids do nothing.
			 final String tipsid =(String)map.get("tipsid");
			 //两位的tipsid显示拨打电话界面
			if (tipsid.length()==2){
					//定义回调Handler
					final Handler msgHandle=new Handler(){
						@SuppressWarnings("unchecked")
						@Override
						public void handleMessage(Message msg) {
							if(telDataList==null){
								telDataList = TipsActivity.this.getMinaDataList(msg);
							}
							if(telDataList!=null){
								// The first row's tipsdesc is the number offered for dialing.
								String telNum=(String)telDataList.get(0).get("tipsdesc");
								//显示拨打电话界面
								showTelDialog(telNum,"","");
							}
							else{
								showIsNotNetworkDialog(TipsActivity.this);
							}
							super.handleMessage(msg);
						}
					};

					new Thread(){
						@Override
						public void run() {
							List<KeyValueBean> listparam=new ArrayList<KeyValueBean>();
							listparam.add(getParam("tipsid", tipsid));
							listparam.add(getIdSource());//得到参数
							
							listparam.add(getIdlangid());//得到参数
							listparam.add(getIdcity());//得到参数
							
							// Stored before the server call so the Handler can keep a local hit.
							telDataList = TipsActivity.this.getLocalDataList("Tips","viewTipsDetail",listparam);
							TipsActivity.this.conMinaServer("Tips","viewTipsDetail",listparam,msgHandle);//请求服务器数据
						}
					}.start();
			}
			//其余不超过三位的tipsid显示详细界面
			else if (tipsid.length()<=3)
			{
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				bundle.putString("tipsid", tipsid);
				intent.putExtras(bundle);
				// Only tipsid is passed; TipsDetalActivity loads the content itself.
				intent.setClass(TipsActivity.this, TipsDetalActivity.class);
				TipsActivity.this.startActivity(intent);
				//转场效果
				overridePendingTransition(R.anim.fade,R.anim.hold);
			}
		}
	}

	//定义滚动事件
	private class ScrollListener implements AbsListView.OnScrollListener{
		/**
		 * Left empty; paging is decided in onScrollStateChanged.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Paging is checked only after scrolling stops.
			if(scrollState==SCROLL_STATE_IDLE){
				//滚动到底部
				if((isLastPage==false)&&(isLoading==false)&&(pBar!=null)){
					// getCount includes the footer, so this fires when the footer row is visible.
					// pageno is advanced and the current list is saved first, because the worker
					// thread overwrites dataList; no page is asked for while one is on its way.
					if ((view.getLastVisiblePosition()==view.getCount()-1)){
						isLoading=true;
						//PageNo自增
						pageno++;
						//缓存原来的数据
						dataSaveList=dataList;
						setNextDataView();
					}
				}
			}
		}
	}
}
