/*
 * Shows one comment taken from the Intent extras name, time, rb and content, which the comment
 * list fills in when an item is clicked.
 */
package blsd.unicom.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

public class CommentItemActivity extends CommonActivity {
	
	//初次加载方法
	@Override  
	public void onCreate(Bundle savedInstanceState) {
		showPD(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comment_item_page);
		initview();
	}
	
	//相关数据设置方法
	private void initview() {
		//设置title
		TextView t1=(TextView) findViewById(R.id.t1);
		t1.setText(getResources().getString(R.string.title_comment_list));
		
		setData();
		// setData runs synchronously, so the dialog can be dismissed right after it.
		progress.dismiss();
	}
	
	public void setData(){
		Bundle bundle = getIntent().getExtras();
		
		TextView nameview=(TextView) findViewById(R.id.detail_comment_person);
		TextView timeview=(TextView) findViewById(R.id.detail_comment_time);
		RatingBar rbview=(RatingBar) findViewById(R.id.detail_comment_rb);
		TextView contentview=(TextView) findViewById(R.id.detail_comment_content);
		
		nameview.setText(bundle.getString("name"));
		timeview.setText(bundle.getString("time"));
		// rb must parse as a float, or Float.parseFloat throws NumberFormatException.
		rbview.setRating(Float.parseFloat(bundle.getString("rb")));
		contentview.setText(bundle.getString("content"));
	}


}
