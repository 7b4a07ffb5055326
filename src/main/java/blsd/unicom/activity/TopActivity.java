/*
 * Shows a ranking screen titled from the extras. A worker thread stores the local Top/viewTop
 * result and asks the server, and a Handler parses the reply only if that result was null. setData
 * groups rows under their stparentname headings, giving each group rounded first and last rows.
 * Tapping a row opens MainActivity with that row's idtoprecommend and name. The activity also adds
 * itself to the shared activityList.
 */
package blsd.unicom.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class TopActivity extends CommonActivity {
	//存放数据的List
	private List<Map<String, Object>> dataList=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Makes Java networking in this process prefer IPv4 addresses; it is set before the
        // progress dialog and any request start.
        System.setProperty("java.net.preferIPv6Addresses", "false");
        
		showPD(this);
		super.onCreate(savedInstanceState);
		
		//加入Activity管理器
		activityList.add(this);
		
		//去除掉标题界面,必须在setContentView之前
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//载入排行榜界面
		setContentView(R.layout.top_page); 
		//设置显示位图的默认格式
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// The extras must be non-null and hold title.
		Bundle bundle=getIntent().getExtras();
		TextView t1 = (TextView)this.findViewById(R.id.t1);
		t1.setText(bundle.getString("title"));
		initview();
	}
	
	//请求数据，进行对界面的渲染
	private void initview(){
		
		//定义回调Handler
		Handler msgHandle=new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// A local hit stored by the worker is kept; the server message is parsed only when
				// that result is null.
				if(dataList==null){
					dataList = TopActivity.this.getMinaDataList(msg);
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
				dataList = TopActivity.this.getLocalDataList("Top","viewTop",listparam);
				TopActivity.this.conMinaServer("Top","viewTop",listparam,msgHandle);//请求服务器数据
			}
		}.start();
	}
	
	//动态创建设置数据列表
	private void setData(){
		// Uses the same grouping as the search screen: one block per distinct stparentname, each
		// row styled top or center, and the group's last row then restyled.
		final LinearLayout mainLayout=(LinearLayout)this.findViewById(R.id.mainView);//找到父布局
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
						// idtoprecommend and stchildname are copied when the list is built.
						itemLayout.setOnClickListener(new ItemClickListener((String)map.get("idtoprecommend"),(String)map.get("stchildname")));
					}
				}
				// A group of two rows ends up top then bottom; in a group of one row, the top
				// style is replaced by the single-row style.
				if (index==1){
					itemLayout.setBackgroundDrawable(this.getResources().getDrawable(R.layout.style_commonitem_one));
				}else{
					itemLayout.setBackgroundDrawable(this.getResources().getDrawable(R.layout.style_commonitem_bottom));
				}
				//将[大类布局]加入[父布局]
				mainLayout.addView(topTypeBigLayout,params);
			}
		}else{
			Toast.makeText(this,R.string.no_data, Toast.LENGTH_SHORT).show();
			showIsNotNetworkDialog(this);
		}
	}
	
	//定义点击事件
	private class ItemClickListener implements View.OnClickListener{
		private String idtoprecommend="";
		//携带参数
		private String stchildname="";
		private ItemClickListener(String idtoprecommend,String stchildname) {
			this.idtoprecommend=idtoprecommend;
			this.stchildname=stchildname;
		}
		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			Bundle bundle=new Bundle();
			bundle.putString("idtoprecommend",idtoprecommend);
			bundle.putString("title",stchildname);
			// title carries the row's child name and obj is the fixed string TopTypeActivity; no
			// transition override follows this start.
			bundle.putString("obj", "TopTypeActivity");
			intent.putExtras(bundle);
			intent.setClass(TopActivity.this,MainActivity.class);
			TopActivity.this.startActivity(intent);
		}
	}

}
