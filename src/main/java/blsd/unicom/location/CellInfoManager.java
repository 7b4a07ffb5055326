package blsd.unicom.location;

import android.content.Context;

/**
 * 基站信息管理器
 */
public class CellInfoManager {
	private Context context;

	public CellInfoManager(Context context) {
		this.context = context;
	}
}
