/*
 * Collects the serving cell and neighbouring cells from TelephonyManager as "mcc,mnc,lac,cid"
 * strings, which CellLocationManager sends for positioning.
 */
package blsd.unicom.location;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * 基站信息管理器：读取当前服务基站和相邻基站
 */
public class CellInfoManager {
	private Context context;

	public CellInfoManager(Context context) {
		this.context = context;
	}

	/**
	 * 基站列表，服务基站在前，每项为"mcc,mnc,lac,cid"；读不到时为空
	 */
	public List<String> cellTowers() {
		List<String> towers = new ArrayList<String>();
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String operator = tm.getNetworkOperator();
			// Fewer than four characters cannot hold both codes, so the list is returned empty.
			if (operator == null || operator.length() < 4) {
				return towers;
			}
			// The first three digits are the mcc and the rest is the mnc, each parsed to drop
			// leading zeros; for example "12305" gives "123,5".
			String mccMnc = Integer.parseInt(operator.substring(0, 3)) + "," + Integer.parseInt(operator.substring(3));
			CellLocation location = tm.getCellLocation();
			// Only GSM locations are used, and cells whose cid is not above zero are skipped, for
			// the serving cell and the neighbours alike.
			if (location instanceof GsmCellLocation && ((GsmCellLocation) location).getCid() > 0) {
				GsmCellLocation gsm = (GsmCellLocation) location;
				towers.add(mccMnc + "," + gsm.getLac() + "," + gsm.getCid());
			}
			List<NeighboringCellInfo> neighbours = tm.getNeighboringCellInfo();
			if (neighbours != null) {
				for (NeighboringCellInfo cell : neighbours) {
					if (cell.getCid() > 0) {
						towers.add(mccMnc + "," + cell.getLac() + "," + cell.getCid());
					}
				}
			}
		} catch (SecurityException e) {
			// 没有定位权限
		}
		// After a SecurityException the list holds whatever was collected before it.
		return towers;
	}
}
