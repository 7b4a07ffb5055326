/*
 * Shows a received push notification's title, message and URI, each taken from an intent extra and
 * put in its own TextView.
 */
package blsd.unicom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * 收到通知窗口
 */
public class NotificationDetailsActivity extends Activity {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_details_page);
		TextView t1 = (TextView) findViewById(R.id.t1);
		t1.setText(R.string.app_name);
		TextView ndpTitle = (TextView) this.findViewById(R.id.ndpTitle);// 信息头
		TextView ndpDetail = (TextView) this.findViewById(R.id.ndpDetail);// 信息内容
		
		Intent intent = getIntent();
        String notificationTitle = intent.getStringExtra("NOTIFICATION_TITLE");
        String notificationMessage = intent.getStringExtra("NOTIFICATION_MESSAGE");
        String notificationUri = intent.getStringExtra("NOTIFICATION_URI");
        
        // Only an empty title is replaced, by the app name followed by the push hint; a missing
        // (null) title is passed to setText as it is.
        if("".equals(notificationTitle)){
        	notificationTitle = this.getResources().getString(R.string.app_name)+this.getResources().getString(R.string.pushhint);
        }
        
		ndpTitle.setText(notificationTitle);//信息头
		ndpDetail.setText(notificationMessage);//信息内容
		
		TextView ndpUrlLink = (TextView) this.findViewById(R.id.ndpUrlLink);//链接
		// The URI is displayed as plain text; nothing here opens it.
		ndpUrlLink.setText(notificationUri);
	}
}
