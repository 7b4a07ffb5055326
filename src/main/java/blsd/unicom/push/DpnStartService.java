package blsd.unicom.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 定时启动的推送服务
 */
public class DpnStartService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
