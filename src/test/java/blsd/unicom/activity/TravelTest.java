package blsd.unicom.activity;

import static blsd.unicom.activity.AccountTest.dialog;
import static blsd.unicom.activity.AccountTest.text;
import static blsd.unicom.activity.HomeScreensTest.list;
import static blsd.unicom.activity.HomeScreensTest.next;
import static blsd.unicom.activity.HomeScreensTest.open;
import static blsd.unicom.activity.HomeScreensTest.rows;
import static blsd.unicom.activity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Travel: the entries, the line list and a line's three tabs. */
@RunWith(RobolectricTestRunner.class)
public class TravelTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one begins logged out, with no location and with the
		// server listening.
		TestSupport.standIns();
	}

	@Test
	public void onlyTheFirstTravelEntryOpensTheLines() {
		TravelActivity travel = open(TravelActivity.class, "title", "旅游线路");
		assertEquals("机票预订", text(travel, R.id.airticket));
		// Tapping the ticket and visa entries must start nothing, so next() must still be null
		// after both taps.
		travel.findViewById(R.id.airticket).performClick();
		travel.findViewById(R.id.visa).performClick();
		assertNull(next());
		travel.findViewById(R.id.line).performClick();
		Intent lines = next();
		assertEquals(LineActivity.class.getName(), lines.getComponent().getClassName());
		assertEquals("旅游线路", lines.getStringExtra("title"));
	}

	@Test
	public void linesListWithDaysAndPriceAndOpenTheirDetail() throws Exception {
		LineActivity lines = open(LineActivity.class, "title", "旅游线路");
		ListView list = list(lines, R.id.line_list_id);
		// The list must hold exactly the three seeded lines.
		assertEquals(3, rows(list));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("北京经典三日游", NearbyTest.text(first, R.id.tripname));
		assertEquals("行程天数：3天", NearbyTest.text(first, R.id.dayNum));
		assertEquals("价格：1280元", NearbyTest.text(first, R.id.price));
		// Clicking row 0 must start LineDetailTabActivity with the line's id, day count and name
		// as string extras; these are the same extras the line helper below builds by hand.
		shadowOf(list).performItemClick(0);
		Intent detail = next();
		assertEquals(LineDetailTabActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("idtravalline"));
		assertEquals("3", detail.getStringExtra("smlinedays"));
		assertEquals("北京经典三日游", detail.getStringExtra("sttravalline"));
	}

	/**
	 * Starts the tab activity for a line the way the list does, then waits until the first tab's
	 * progress dialog closes. The cast to CommonActivity assumes every tab's content activity
	 * extends it.
	 */
	private static LineDetailTabActivity line(String id, String days) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LineDetailTabActivity.class)
				.putExtra("idtravalline", id).putExtra("smlinedays", days).putExtra("sttravalline", "线路");
		final LineDetailTabActivity line = Robolectric.buildActivity(LineDetailTabActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !((CommonActivity) line.getCurrentActivity()).progress.isShowing();
			}
		});
		return line;
	}

	/**
	 * The first switch to a tab creates that tab's activity (see HostLocalActivityManager), so the
	 * wait covers the new child's own request. Index 1 is the day tab, and index 2 is the tab with
	 * the booking sign and the phone button.
	 */
	private static CommonActivity tab(final LineDetailTabActivity line, int index) throws Exception {
		line.getTabHost().setCurrentTab(index);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !((CommonActivity) line.getCurrentActivity()).progress.isShowing();
			}
		});
		return (CommonActivity) line.getCurrentActivity();
	}

	@Test
	public void theFirstTabShowsTheLineAndHandsItsPhoneToTheOthers() throws Exception {
		final LineDetailTabActivity line = line("1", "3");
		final LineDetailOneActivity one = (LineDetailOneActivity) line.getCurrentActivity();
		assertTrue(text(one, R.id.stlinefeatury).startsWith("故宫、长城"));
		// The tab activity keeps the line's name, phone and day count in its own fields
		// (tripnameTv, phonenum, id_days) so the other tabs can use them.
		assertEquals("北京经典三日游", line.tripnameTv.getText().toString());
		assertEquals("010-65001234", line.phonenum);
		assertEquals("3", line.id_days);
		// The picture arrives after the text, so a second wait watches the loading view become
		// GONE before checking that the image has a drawable.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return one.findViewById(R.id.loadingId).getVisibility() == View.GONE;
			}
		});
		assertTrue(((ImageView) one.findViewById(R.id.stsignpathId)).getDrawable() != null);

		CommonActivity three = tab(line, 2);
		assertTrue(text(three, R.id.stsign).startsWith("请于出发前三天预订"));
		// The third tab's phone button must show a dialog with the number the first tab stored in
		// phonenum.
		three.findViewById(R.id.phonenum).performClick();
		assertEquals("电话：010-65001234", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void aLineWithoutAPhoneOrAPictureSaysSo() throws Exception {
		CommonActivity one = (CommonActivity) line("2", "1").getCurrentActivity();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_tel), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, one.findViewById(R.id.loadingId).getVisibility());
	}

	@Test
	public void theDayTabWalksTheDaysWithinTheLine() throws Exception {
		LineDetailTabActivity line = line("1", "3");
		final CommonActivity two = tab(line, 1);
		// The day tab opens on day 1 with the gray left arrow showing. Tapping left there must
		// start no request, so no progress is shown.
		assertEquals("行程安排：第1天", text(two, R.id.iddays));
		assertEquals(View.VISIBLE, two.findViewById(R.id.leftGray).getVisibility());
		two.findViewById(R.id.left).performClick();
		assertEquals(false, two.progress.isShowing());
		// Each right tap must fetch the next day. The wait requires both the new day label and a
		// closed progress dialog, so the next tap is never made while a request is still running.
		for (final String day : new String[] { "2", "3" }) {
			two.findViewById(R.id.right).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return text(two, R.id.iddays).equals("行程安排：第" + day + "天") && !two.progress.isShowing();
				}
			});
		}
		assertTrue(text(two, R.id.starranintroduce).startsWith("上午游览颐和园"));
		// On day 3 of a three-day line, the right arrow must be replaced by rightGray and the left
		// arrow must be visible again.
		assertEquals(View.VISIBLE, two.findViewById(R.id.rightGray).getVisibility());
		assertEquals(View.GONE, two.findViewById(R.id.right).getVisibility());
		assertEquals(View.VISIBLE, two.findViewById(R.id.left).getVisibility());
		// performClick calls the listener even on a GONE view, so this checks that the click
		// handler itself refuses to load a fourth day: no progress is shown and the label stays on
		// day 3.
		two.findViewById(R.id.right).performClick();
		assertEquals(false, two.progress.isShowing());
		assertEquals("行程安排：第3天", text(two, R.id.iddays));
	}
}
