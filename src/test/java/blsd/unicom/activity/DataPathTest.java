/*
 * Checks that screens load their data from the DataServer that TestSupport.standIns starts before
 * each test. Replies come back on other threads, so each test uses waitFor and polls child counts,
 * adapters and the progress dialog before it asserts. The tests cover the search groups and their
 * entries, a reply file in the files directory that is used again offline, a full page of more
 * than 2048 bytes, the toasts for a sent message and a closed session, and reconnecting after the
 * server is stopped and restarted.
 */
package blsd.unicom.activity;

import static blsd.unicom.activity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.DataServer;
import stubs.Settings;

/** The data path: CommonActivity -> MinaClient -> ClientHandler -> PullXmlUtil, and its cache. */
@RunWith(RobolectricTestRunner.class)
public class DataPathTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.standIns();
	}

	/**
	 * Returns once main_search has children and the progress dialog is no longer showing, so
	 * callers read a finished load without waiting again.
	 */
	private static LinearLayout searchGroups(final SearchActivity search) throws Exception {
		final LinearLayout groups = (LinearLayout) search.findViewById(R.id.main_search);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return groups.getChildCount() > 0 && !search.progress.isShowing();
			}
		});
		return groups;
	}

	/**
	 * Reads the text of the TextView with this id inside the given child; a missing id makes
	 * findViewById return null and the call throws.
	 */
	private static String text(LinearLayout layout, int child, int id) {
		return ((TextView) layout.getChildAt(child).findViewById(id)).getText().toString();
	}

	@Test
	public void yellowPagesTabShowsTheGroupsAndTheirEntries() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tab 2 holds a SearchActivity that loads its groups by itself, which is why this test,
		// unlike the others, never calls loadLayout.
		main.getTabHost().setCurrentTab(2);
		LinearLayout groups = searchGroups((SearchActivity) main.getCurrentActivity());
		assertEquals(2, groups.getChildCount());
		LinearLayout districts = (LinearLayout) groups.getChildAt(0);
		LinearLayout channels = (LinearLayout) groups.getChildAt(1);
		assertEquals("商区", text(districts, 0, R.id.top_typeb_name_id));
		assertEquals("频道", text(channels, 0, R.id.top_typeb_name_id));
		// Child 0 of each group is its header, and each entry follows it, so 1 + 4 means four
		// entries, and child 5 of channels is its fifth and last entry.
		assertEquals(1 + 4, districts.getChildCount());
		assertEquals("王府井", text(districts, 1, R.id.name));
		assertEquals(1 + 5, channels.getChildCount());
		assertEquals("四星及以上", text(channels, 5, R.id.name));
	}

	@Test
	public void aListOpenedAgainWithoutTheNetworkComesFromTheCache() throws Exception {
		SearchActivity first = Robolectric.buildActivity(SearchActivity.class).setup().get();
		first.loadLayout();
		searchGroups(first);
		// The file's existence after the first load shows the reply was written to the app's files
		// directory under this name.
		final File cache = new File(first.getFilesDir(), "viewSearchList_2_1_1.xml");
		assertTrue(cache.exists());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline, so the second screen's two groups
		// can only come from the file checked above.
		shadowOf(cm).setActiveNetworkInfo(null);
		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		again.loadLayout();
		LinearLayout groups = searchGroups(again);
		assertEquals(2, groups.getChildCount());
		assertEquals("商区", text((LinearLayout) groups.getChildAt(0), 0, R.id.top_typeb_name_id));
	}

	@Test
	public void aFullPageOfSeveralKilobytesArrivesWhole() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusinessListActivity.class);
		intent.putExtra("stcondition", "");
		intent.putExtra("idobjtype", "");
		intent.putExtra("nameoraddress", "");
		intent.putExtra("firstFlag", "firstFlag");
		intent.putExtra("xml", "<Search><stparentname>商区</stparentname><stchildname>王府井</stchildname><stcondition>district='王府井'</stcondition></Search>"
				+ "<Search><stparentname>频道</stparentname><stchildname>中餐</stchildname><stcondition>channel='中餐'</stcondition></Search>");
		final BusinessListActivity list = Robolectric.buildActivity(BusinessListActivity.class, intent).setup().get();
		final ListView rows = (ListView) list.findViewById(R.id.business_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter() != null && !list.progress.isShowing();
			}
		});
		// The adapter's count includes footer views, so they are subtracted: a count of 11 with
		// one footer means 10 data rows, one full page.
		assertEquals(10, rows.getAdapter().getCount() - rows.getFooterViewsCount());
		File reply = new File(list.getFilesDir(), "viewSearch__2_1_1_10_1___.xml");
		// A saved reply larger than 2048 bytes that still yields ten rows shows that a reply of
		// several kilobytes is handled whole.
		assertTrue(reply.length() > 2048);
	}

	@Test
	public void aSentRequestAndAClosedSessionAreToasted() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		search.loadLayout();
		searchGroups(search);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// showedToast looks at every toast shown so far, not only the latest, so the order
				// of the two messages does not matter.
				return ShadowToast.showedToast("messageSent") && ShadowToast.showedToast("sessionClosed");
			}
		});
	}

	@Test
	public void theAppReachesTheServerAgainAfterItWasDown() throws Exception {
		// Stops the server so that the first screen's load finds no server to answer it.
		DataServer server = TestSupport.standIns();
		server.stop();
		try {
			SearchActivity down = Robolectric.buildActivity(SearchActivity.class).setup().get();
			down.loadLayout();
			// A fixed half-second sleep and one looper drain let the failed load finish; not a
			// single group may appear.
			Thread.sleep(500);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(0, ((LinearLayout) down.findViewById(R.id.main_search)).getChildCount());
		} finally {
			// Restarting in finally, on the address and port from Settings, keeps the server up
			// for the rest of this test and later ones even if the assertion fails.
			server.start(Settings.get("inetSocketAddress"), Integer.parseInt(Settings.get("inetSocketPort")));
		}
		SearchActivity up = Robolectric.buildActivity(SearchActivity.class).setup().get();
		up.loadLayout();
		// A fresh screen gets both groups from the restarted server, so an earlier failed
		// connection does not block later loads.
		assertEquals(2, searchGroups(up).getChildCount());
	}
}
