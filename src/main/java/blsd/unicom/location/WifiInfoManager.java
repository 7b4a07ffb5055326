package blsd.unicom.location;

import android.content.Context;

/**
 * Wifi信息管理器
 */
public class WifiInfoManager {
	private Context context;

	public WifiInfoManager(Context context) {
		this.context = context;
	}
}
