/*
 * Shows a splash image and moves on to MainActivity, finishing itself, when the image is tapped or
 * after one second, whichever comes first. It also registers a repeating alarm that starts
 * DpnStartService every five minutes.
 */
package blsd.unicom.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import blsd.unicom.push.DpnStartService;

public class WelcomeActivity  extends CommonActivity {
	private boolean flg = false;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		
		ImageView iv = (ImageView)findViewById(R.id.iv);
		final Intent openActivityIntent = new Intent();
        openActivityIntent.setClass(WelcomeActivity.this, MainActivity.class);
        
        iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// flg tells the delayed runnable that a tap already opened MainActivity, so the
				// screen is not started a second time.
				flg=true;
				startActivity(openActivityIntent);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
			}
		});
        
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!flg){
					Intent mainIntent = new Intent(WelcomeActivity.this, MainActivity.class);
					startActivity(mainIntent);
					
					overridePendingTransition(R.anim.fade, R.anim.hold);
					finish();
				}
			}
		}, 1000l);
		
		// 启动5分钟一次的服务
		try {
			PendingIntent mAlarmSender = PendingIntent.getService(WelcomeActivity.this, 0,
					new Intent(WelcomeActivity.this, DpnStartService.class), 0);
			long firstime = SystemClock.elapsedRealtime();
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// 取消老的定时器
			am.cancel(mAlarmSender);
			// 注册一个新的定时器
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 5 * 60 * 1000, mAlarmSender);

		} catch (Exception ex) {
			Toast.makeText(WelcomeActivity.this, ex.toString(), Toast.LENGTH_SHORT).show();
		}
	}
	
}
