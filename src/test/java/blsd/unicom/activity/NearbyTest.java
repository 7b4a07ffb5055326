/*
 * Drives the location and nearby screens through Robolectric shadows. device() sets the serving
 * cell and the visible Wi-Fi access points, and a MoreActivity launch makes the app fill
 * LocationActivity's static position and address, which later steps read. The nearby tab is
 * reached through MainActivity's tab host, and clicks on its rows and buttons are checked through
 * the intents they start, read back with next(). Because the position lives in static fields that
 * outlast a test, setUp waits briefly and calls TestSupport.standIns before granting the location
 * and phone-state permissions.
 */
package blsd.unicom.activity;

import static blsd.unicom.activity.HomeScreensTest.list;
import static blsd.unicom.activity.HomeScreensTest.next;
import static blsd.unicom.activity.HomeScreensTest.pageWhileBusy;
import static blsd.unicom.activity.HomeScreensTest.rows;
import static blsd.unicom.activity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My position, the nearby tab, the near list and the map. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

	@Before
	public void setUp() throws Exception {
		// Lets the location answers of the screens of the test before land before the reset.
		Thread.sleep(300);
		TestSupport.standIns();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
	}

	/** Puts the device in a cell (and sees the access points given), as the host run does. */
	static void device(int lac, int cid, String... accessPoints) {
		Context app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperator("46000");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		shadowOf(tm).setCellLocation(cell);
		// Each access point becomes a ScanResult with the given BSSID and a fixed level of -50;
		// with none given the scan list is empty and the cell is all that is left to locate by.
		ScanResult[] results = new ScanResult[accessPoints.length];
		for (int i = 0; i < accessPoints.length; i++) {
			results[i] = new ScanResult();
			results[i].BSSID = accessPoints[i];
			results[i].level = -50;
		}
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
	}

	private static void located() throws Exception {
		Robolectric.buildActivity(MoreActivity.class).setup();
		// Waits on the address rather than the coordinates, so the test goes on only once the
		// lookup has produced its text.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return LocationActivity.myAddress != null;
			}
		});
	}

	@Test
	public void theServingCellGivesMyPositionAndItsAddress() throws Exception {
		device(4103, 30001);
		located();
		assertEquals(39.9334, LocationActivity.myLat, 1e-6);
		assertEquals(116.4551, LocationActivity.myLng, 1e-6);
		assertEquals("北京市朝阳区三里屯路19号, 太古里南区", LocationActivity.myAddress);
	}

	@Test
	public void knownAccessPointsOutweighTheCell() throws Exception {
		device(4103, 30001, "00:1a:2b:3c:4d:01");
		located();
		assertEquals(39.9152, LocationActivity.myLat, 1e-6);
		assertEquals("北京市东城区王府井大街", LocationActivity.myAddress);
	}

	@Test
	public void anUnknownCellGivesNoPosition() throws Exception {
		device(9999, 1);
		// No address ever arrives for an unknown cell, so there is nothing to wait on; a fixed 500
		// ms pause gives the lookup time to fail before the position is checked to still be zero
		// and the address null.
		Robolectric.buildActivity(MoreActivity.class).setup();
		Thread.sleep(500);
		assertEquals(0, LocationActivity.myLat, 0);
		assertEquals(null, LocationActivity.myAddress);
	}

	/** The nearby tab as the app shows it: MainActivity's tab host creates it, then its tab listener loads it. */
	private static NearActivity nearTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Index 1 is the nearby tab; getCurrentActivity returns the child screen the tab host made
		// for it.
		main.getTabHost().setCurrentTab(1);
		return (NearActivity) main.getCurrentActivity();
	}

	private static LinearLayout nearby() throws Exception {
		NearActivity near = nearTab();
		final LinearLayout group = (LinearLayout) ((LinearLayout) near.findViewById(R.id.nearView)).getChildAt(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits past the location line at child 0 until at least one category row has been
				// added.
				return group.getChildCount() > 1;
			}
		});
		return group;
	}

	@Test
	public void nearbyTabShowsWhereIAmAndOpensACategoryNearMe() throws Exception {
		device(4101, 10001);
		located();
		LinearLayout group = nearby();
		assertEquals("我的位置：北京市东城区王府井大街", ((TextView) group.getChildAt(0)).getText().toString());
		// One location line plus five category rows.
		assertEquals(1 + 5, group.getChildCount());
		group.getChildAt(1).performClick();
		Intent list = next();
		assertEquals(NearListActivity.class.getName(), list.getComponent().getClassName());
		// The list screen gets the position as strings, the same digits cell 4101/10001 resolved
		// to.
		assertEquals("39.9149", list.getStringExtra("latitude"));
		assertEquals("116.4103", list.getStringExtra("longitude"));
		assertEquals("channel='中餐'", list.getStringExtra("stcondition"));
		assertEquals("2", list.getStringExtra("idobjtype"));

		((NearActivity) group.getContext()).findViewById(R.id.near_maps).performClick();
		Intent map = next();
		assertEquals(GoogleMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("39.9149,116.4103", map.getStringExtra("latlng"));
	}

	@Test
	public void withoutAPositionTheNearbyTabSaysItIsLocating() throws Exception {
		LinearLayout group = nearby();
		String gpsMsg = RuntimeEnvironment.getApplication().getString(R.string.gpsMsg);
		assertEquals(gpsMsg, ((TextView) group.getChildAt(0)).getText().toString());
		// With no position the category tap toasts the locating message and starts no screen, so
		// next() returns null.
		group.getChildAt(1).performClick();
		assertEquals(gpsMsg, ShadowToast.getTextOfLatestToast());
		assertEquals(null, next());
	}

	@Test
	public void offlineTheNearbyTabLoadsOnceAndSaysSoOnce() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		nearTab();
		AccountTest.dialog();
		// After the first dialog appears, the pause and the looper drain give any second load time
		// to post another; exactly one dialog must have been shown.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void nearListSendsMyPositionInOrderAndListsNearestFirstWithinTheDistance() throws Exception {
		final NearListActivity near = Robolectric.buildActivity(NearListActivity.class, new Intent()
				.putExtra("latitude", "39.9149").putExtra("longitude", "116.4103")
				.putExtra("stcondition", "channel='中餐'").putExtra("idobjtype", "2")).setup().get();
		final ListView list = list(near, R.id.near_list_id);
		assertTrue(rows(list) > 0);
		double last = 0;
		for (int i = 0; i < rows(list); i++) {
			String distance = text(list.getAdapter().getView(i, null, list), R.id.near_list_distance);
			assertTrue(distance, distance.endsWith("M") && !distance.endsWith("KM"));
			// E.g. "120M" parses to 120.0; each distance must be at most 500 and no smaller than
			// the one before, so rows run nearest first.
			double metres = Double.parseDouble(distance.replace("M", ""));
			assertTrue(metres <= 500 && metres >= last);
			last = metres;
		}

		((Spinner) near.findViewById(R.id.near_spinner_scope)).setSelection(3);
		// Scope position 3 makes the list reload; the wait ends when it holds 10 rows and the
		// progress dialog is gone.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == 10 && !near.progress.isShowing();
			}
		});
		pageWhileBusy(list, 12);
		shadowOf(list).performItemClick(0);
		Intent detail = next();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("39.9149", detail.getStringExtra("lat"));
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void theAddressOpensTheMapWhoseRouteNeedsMyPosition() throws Exception {
		// Makes Robolectric throw when a started intent resolves to no declared activity, so the
		// map intent must name a real screen.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		DetailActivity detail = SearchDetailTest.detail("2,2");
		detail.findViewById(R.id.link_address).performClick();
		Intent intent = next();
		assertEquals(GoogleMapActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("东来顺饭庄", intent.getStringExtra("strestname"));
		assertTrue(intent.getStringExtra("latlng").startsWith("39.91"));

		// With own position 0.0,0.0 the route button toasts noPath instead of opening a route.
		intent.putExtra("lat", "0.0").putExtra("lng", "0.0");
		GoogleMapActivity map = Robolectric.buildActivity(GoogleMapActivity.class, intent).setup().get();
		map.findViewById(R.id.showPathBtn).performClick();
		assertEquals(map.getString(R.string.noPath), ShadowToast.getTextOfLatestToast());

		intent.putExtra("lat", "39.9149").putExtra("lng", "116.4103");
		map = Robolectric.buildActivity(GoogleMapActivity.class, intent).setup().get();
		map.findViewById(R.id.showPathBtn).performClick();
		Intent path = next();
		// The route URL pairs own position as saddr with the place's latlng as daddr, and the
		// route screen loads that exact URL into its WebView.
		assertTrue(path.getStringExtra("mapurl").contains("saddr=39.9149,116.4103&daddr=" + intent.getStringExtra("latlng")));
		GooglemapPathActivity route = Robolectric.buildActivity(GooglemapPathActivity.class, path).setup().get();
		assertEquals(path.getStringExtra("mapurl"), shadowOf((WebView) route.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
