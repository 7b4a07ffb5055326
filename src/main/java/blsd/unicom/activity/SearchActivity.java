/*
 * Builds a grouped directory screen from one request. A worker thread gathers source, language and
 * city parameters, stores the locally held Search/viewSearchList result in dataList and then asks
 * the server. The reply reaches a Handler that renders the rows. dataList is the shared state: the
 * worker writes it, the Handler fills it from the server message only when the local lookup left
 * it null, and both click paths serialize it into the extras for BusinessListActivity. Tapping a
 * row sends that row's condition; tapping the search bar sends the typed text.
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import blsd.unicom.util.KeyValueBean;
import blsd.unicom.util.PullXmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchActivity extends CommonActivity {

	//存放数据的List
	private List<Map<String, Object>> dataList=new ArrayList<Map<String, Object>> ();
	
	
	/**
	 * The progress dialog is shown before the base setup runs, and no content view is set here;
	 * loadLayout and isNetworkAvailableShow each call setContentView themselves.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		showPD(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	/**
	 * Shows the bare search page with its title, the third entry of typeArr, and closes the
	 * progress dialog without requesting any data.
	 */
	public void isNetworkAvailableShow(){
		setContentView(R.layout.search_page); 
		TextView t1 = (TextView)this.findViewById(R.id.t1);
		t1.setText(this.getResources().getStringArray(R.array.typeArr)[2]);
		progress.dismiss();
	}
	
	/**
	 * The Handler is created here, so it is bound to the looper of the thread that calls
	 * loadLayout, and setData runs on that thread, not on the worker.
	 */
	public void loadLayout(){
		//载入黄页搜索界面
		setContentView(R.layout.search_page); 
		TextView t1 = (TextView)this.findViewById(R.id.t1);
		t1.setText(this.getResources().getStringArray(R.array.typeArr)[2]);
		//定义回调Handler
		Handler msgHandle=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// The worker has already stored the local result in dataList, so the server reply
				// is parsed only when that lookup gave null; a local hit wins over the server.
				if(dataList==null){
					dataList = SearchActivity.this.getMinaDataList(msg);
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
				listparam.add(getIdSource());//得到参数
				listparam.add(getIdlangid());//得到参数
				listparam.add(getIdcity());//得到参数
				// Local data is stored before the server call, so it is in place when the Handler
				// runs.
				dataList = SearchActivity.this.getLocalDataList("Search","viewSearchList",listparam);
				SearchActivity.this.conMinaServer("Search","viewSearchList",listparam,msgHandle);//请求服务器数据
			}
		}.start();
	}
	
	//动态创建设置数据列表
	private void setData(){
		// Builds one block per distinct stparentname value and, inside it, one row per matching
		// entry. The same params object is reused for every addView, with its top margin set from
		// dipTopx(this, 0.5).
		final LinearLayout mainLayout=(LinearLayout)this.findViewById(R.id.main_search);//找到父布局
		final LayoutInflater mInflater=getLayoutInflater();//布局填充器
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout itemLayout=null;
		if(dataList!=null){
			//取 stParentName的名值得到一个集合
			List<String> keyList=this.getKeyList(dataList, "stparentname");
			//根据大类数量的循环层
			for(int i=0;i<keyList.size();i++){
				final LinearLayout topTypeBigLayout=(LinearLayout) mInflater.inflate(R.layout.common_typeb_item, null);//得到大类布局xml
				TextView typebNameView=(TextView)topTypeBigLayout.findViewById(R.id.top_typeb_name_id);
				typebNameView.setText(keyList.get(i));//给大类名称赋名称
				int index=0;
				//取到数据列表循环
				for(final Map<String, Object> map:dataList){
					// Each group rescans the whole list, so rows keep their list order within a
					// group; with 2 groups and 10 rows this test runs 20 times.
					if((map.get("stparentname")).equals(keyList.get(i))){
						//得到小类布局:[小类布局]
						itemLayout=(LinearLayout)mInflater.inflate(R.layout.common_types_item, null);
						params.topMargin=dipTopx(this,0.5);//设置间隙
						final TextView typesView=(TextView) itemLayout.findViewById(R.id.name);
						typesView.setText((String)map.get("stchildname"));//给小类名称赋名称
						//将[子类布局]加入[大类布局]
						topTypeBigLayout.addView(itemLayout,params);
						//根据子类的数量添加上下圆角
						if (index==0){
							itemLayout.setBackgroundDrawable(this.getResources().getDrawable(R.layout.style_commonitem_top));
						}else{
							itemLayout.setBackgroundDrawable(this.getResources().getDrawable(R.layout.style_commonitem_center));
						}
						index++;
						//将子类布局添加点击事件
						// The listener copies this row's condition, child name and object type
						// when the list is built.
						itemLayout.setOnClickListener(new ItemClickListener((String)map.get("stcondition"),(String)map.get("stchildname"),(String)map.get("idobjtype")));
					}
				}
				// itemLayout still points at the group's last row, so its background is replaced:
				// three rows end as top, center, bottom, and a single row gets the one-row style
				// instead of top.
				if (index==1){
					itemLayout.setBackgroundDrawable(this.getResources().getDrawable(R.layout.style_commonitem_one));
				}else{
					itemLayout.setBackgroundDrawable(this.getResources().getDrawable(R.layout.style_commonitem_bottom));
				}
				//将[大类布局]加入[父布局]
				mainLayout.addView(topTypeBigLayout,params);
			}
			
			//查询按钮设置监听事件
			TextView searchbtn=(TextView) this.findViewById(R.id.search_btn);
			// The search listener is attached only when data arrived, so with no data the search
			// bar does not respond.
			searchbtn.setOnTouchListener(new BtnOnTouchListener());
		}else{
			// With no data from either source, a toast and the no-network dialog replace the list.
			Toast.makeText(this,R.string.no_data, Toast.LENGTH_SHORT).show();
			showIsNotNetworkDialog(this);
		}
	}
	
	//定义点击事件
	private class ItemClickListener implements View.OnClickListener{
		private String stcondition="";
		//携带参数
		private String stchildname="";
		private String idobjtype="";
		//定义构造方法
		public ItemClickListener(String stcondition,String stchildname,String idobjtype) {
			this.stcondition=stcondition;
			this.stchildname=stchildname;
			this.idobjtype=idobjtype;
		}
		@Override
		public void onClick(View v) {
			
			//需要跳转到给出按名称查询页面，随即返回数据列表
			Intent intent=new Intent();
			Bundle bundle=new Bundle();
			// Turns the &apos; entity back into a single quote. stcondition must be non-null here.
			bundle.putString("stcondition", stcondition.replace("&apos;","'"));
			bundle.putString("stchildname", stchildname);
			bundle.putString("idobjtype", idobjtype);
			bundle.putString("nameoraddress","");
			bundle.putString("firstFlag","firstFlag");
			// The whole current list is serialized under the Search tag and sent along with the
			// row's values; nameoraddress stays empty on this path.
			bundle.putString("xml",PullXmlUtil.getListForXml(dataList, "Search"));
			
			intent.putExtras(bundle);
			//跳转到对象列表界面
			intent.setClass(SearchActivity.this, BusinessListActivity.class);
			SearchActivity.this.startActivity(intent);
			//转场效果
			overridePendingTransition(R.anim.fade,R.anim.hold);
		}
	}
	
	//定义查询按钮的点击事件
	private class BtnOnTouchListener implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the down and up actions change anything.
			if (event.getAction()==MotionEvent.ACTION_DOWN){
				LinearLayout btnLayout=(LinearLayout) findViewById(R.id.search_layout);
				btnLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchbar_bg_on));
			}
			if (event.getAction()==MotionEvent.ACTION_UP){
				LinearLayout btnLayout=(LinearLayout) findViewById(R.id.search_layout);
				btnLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchbar_bg));
				EditText searchinput=(EditText) findViewById(R.id.search_input);
				// Empty input only restores the background; any other text, even spaces, opens the
				// business list.
				String input=searchinput.getText().toString(); 
				//查询条件不为空的情况下
				if (!"".equals(input)){
					//需要跳转到给出按名称查询页面，随即返回数据列表
					Intent intent=new Intent();
					Bundle bundle=new Bundle();
					//加上条件标志
					bundle.putString("stcondition","");
					// On this path condition and object type are sent empty and no stchildname is
					// set.
					bundle.putString("idobjtype","");
					//返回数据列表:将要的内容返回给调用者接收
					bundle.putString("xml",PullXmlUtil.getListForXml(dataList, "Search"));
					//加上查询内容关键字
					bundle.putString("nameoraddress", input);
					//加上初次查询标志
					bundle.putString("firstFlag","firstFlag");
					
					// 把Bundle下的数据都放到Intent里面
					intent.putExtras(bundle);
					//跳转到对象列表界面
					intent.setClass(SearchActivity.this, BusinessListActivity.class);
					SearchActivity.this.startActivity(intent,SearchActivity.this);
					//转场效果
					overridePendingTransition(R.anim.fade,R.anim.hold);
				}
			}
			// Returning true consumes the down event, which is what lets this view receive the
			// matching up event.
			return true;
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=false;
		// Only the first back press, not its auto-repeats, exits and consumes the key; any other
		// key returns false without calling super.onKeyDown.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			//退出
			exitApp();
			flag=true;
		} 
		return flag;
	}

}
