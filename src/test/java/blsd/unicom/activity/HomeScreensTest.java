/*
 * Tests the home tab's screens: ranking, weekly picks, offers, tips and row images. The helpers
 * are also used by other tests. open builds a screen from key and value extras, list waits for an
 * adapter and a hidden progress dialog, rows counts data rows without the footer, and next takes
 * the next intent started through the application. Paging is driven by hand: scrollToEnd lays the
 * list out and reports an idle scroll to its listener. scrollToRows, pageToEnd and pageWhileBusy
 * then wait for a page to change the row count or remove the footer.
 */
package blsd.unicom.activity;

import static blsd.unicom.activity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import blsd.unicom.async.MySimpleAdapter;

/** The home tab's screens: ranking, weekly picks, offers, tips, and the row images. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.standIns();
	}

	/**
	 * Extras come in key and value pairs; the loop runs only while i + 1 < length, so in ("title",
	 * "x", "y") the unpaired "y" is ignored.
	 */
	static <T extends Activity> T open(Class<T> screen, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		for (int i = 0; i + 1 < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * screen must be a CommonActivity or the cast throws; the wait ends only when the adapter is
	 * set and the dialog is hidden.
	 */
	static ListView list(final Activity screen, int id) throws Exception {
		final ListView list = (ListView) screen.findViewById(id);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && !((CommonActivity) screen).progress.isShowing();
			}
		});
		return list;
	}

	/**
	 * getCount includes footer views, so 11 items with one footer give 10 rows.
	 */
	static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/**
	 * Each call removes the intent it returns from the queue, so two starts need two calls; it
	 * returns null when nothing has started.
	 */
	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Scrolls to the end and waits for the next page to bring the list to count rows. */
	static void scrollToRows(final ListView list, final int count) throws Exception {
		scrollToEnd(list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == count;
			}
		});
	}

	/** Pages to count rows, then scrolls once more, which finds no more and drops the footer. */
	static void pageToEnd(final ListView list, int count) throws Exception {
		scrollToRows(list, count);
		scrollToEnd(list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getFooterViewsCount() == 0;
			}
		});
		assertEquals(count, rows(list));
	}

	/**
	 * Taps the footer, which opens nothing. Scrolls to the end, taps the first row while that page
	 * is on its way and scrolls again before it is handled: the tap carries the rows shown, and one
	 * page comes, to count rows, with the footer kept for the next.
	 */
	static void pageWhileBusy(ListView list, int count) throws Exception {
		// The footer is the last item, at getCount() - 1, and the null check proves tapping it
		// started nothing.
		shadowOf(list).performItemClick(list.getCount() - 1);
		assertNull(next());
		int shown = rows(list);
		scrollToEnd(list);
		// The sleep lets the page request go out before the first row is tapped; that tap's
		// dataArray, if present, must hold only the rows shown before the page arrived.
		Thread.sleep(300);
		shadowOf(list).performItemClick(0);
		String[] ids = next().getStringArrayExtra("dataArray");
		assertTrue(ids == null || ids.length == shown);
		// After the count is reached, a further wait and drain check that no second page slips in
		// and that the footer is still there.
		scrollToRows(list, count);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count, rows(list));
		assertEquals(1, list.getFooterViewsCount());
	}

	/** Scrolls to the footer and lets the list's scroll listener see it stop there. */
	static void scrollToEnd(ListView list) {
		// Selecting the last item and laying the list out 10000 pixels tall puts the footer on
		// screen. The listener is then called with SCROLL_STATE_IDLE, just as a scroll that stops
		// there would call it.
		list.setSelection(list.getCount() - 1);
		list.measure(0, 0);
		list.layout(0, 0, 320, 10000);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void rankingGroupsItsListsAndOpensARankedListThenADetail() throws Exception {
		final TopActivity top = open(TopActivity.class, "title", "排行榜");
		final LinearLayout groups = (LinearLayout) top.findViewById(R.id.mainView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return groups.getChildCount() > 0;
			}
		});
		// Three groups; inside a group, child 0 is the header and child 1 the first ranked list.
		assertEquals(3, groups.getChildCount());
		LinearLayout food = (LinearLayout) groups.getChildAt(0);
		assertEquals("美食榜", ((TextView) food.findViewById(R.id.top_typeb_name_id)).getText().toString());
		assertEquals("人气餐厅", ((TextView) food.getChildAt(1).findViewById(R.id.name)).getText().toString());
		food.getChildAt(1).performClick();

		// The ranked list opens inside MainActivity, and its current tab activity is a
		// TopTypeActivity.
		Intent intent = next();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TopTypeActivity ranked = (TopTypeActivity) main.getCurrentActivity();
		assertEquals("人气餐厅", ((TextView) ranked.findViewById(R.id.t1)).getText().toString());
		ListView list = list(ranked, R.id.common_list_id);
		assertEquals(10, rows(list));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("海底捞火锅", ((TextView) first.findViewById(R.id.name)).getText().toString());
		// The first row's rank image comes from list_1.
		assertEquals(R.drawable.list_1, shadowOf(((ImageView) first.findViewById(R.id.topnum)).getDrawable()).getCreatedFromResId());

		shadowOf(list).performItemClick(0);
		Intent detail = next();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("7", detail.getStringExtra("idobject"));
		// dataArray has one entry for each of the ten rows shown.
		assertEquals(10, detail.getStringArrayExtra("dataArray").length);
	}

	@Test
	public void weeklyPicksTakeTheirTitleFromTheSuggestionAndOpenADetail() throws Exception {
		RecommendActivity picks = open(RecommendActivity.class, "title", "本周推荐");
		ListView list = list(picks, R.id.recommend_list_id);
		assertEquals(5, rows(list));
		assertEquals("本周推荐：京味美食", ((TextView) picks.findViewById(R.id.t1)).getText().toString());
		// A row of changed data is bound again once the adapter is told.
		MySimpleAdapter adapter = (MySimpleAdapter) list.getAdapter();
		adapter.getView(0, null, list);
		((Map<String, Object>) adapter.getItem(0)).put("storename", "新店");
		adapter.notifyDataSetChanged();
		assertEquals("新店", NearbyTest.text(adapter.getView(0, null, list), R.id.name));
		shadowOf(list).performItemClick(1);
		Intent detail = next();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("4", detail.getStringExtra("idobject"));
		// Entry 1 of dataArray goes with row 1, whose idobject is "4".
		assertEquals("4,2", detail.getStringArrayExtra("dataArray")[1]);
	}

	@Test
	public void offersPageOnScrollUntilAnEmptyPageEndsIt() throws Exception {
		OfferTypeActivity offers = open(OfferTypeActivity.class, "title", "最新优惠");
		ListView list = list(offers, R.id.common_list_id);
		assertEquals(10, rows(list));
		assertEquals(1, list.getFooterViewsCount());

		// One page takes the offers from 10 to 16, and pageToEnd's extra scroll finds nothing more
		// and drops the footer; row 12 is on the second page and opens store 16.
		pageWhileBusy(list, 16);
		pageToEnd(list, 16);

		shadowOf(list).performItemClick(12);
		Intent detail = next();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("16", detail.getStringExtra("idobject"));
	}

	@Test
	public void aShortFirstPageOffersNoNextPage() throws Exception {
		// Favourites need a user; two rows are less than a page, so no footer is added.
		CommonActivity.userId = "1";
		FavoriteActivity favourites = Robolectric.buildActivity(FavoriteActivity.class,
				new Intent().putExtra("tagIndx", 3)).setup().get();
		ListView list = list(favourites, R.id.favorite_list);
		assertEquals(2, rows(list));
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void tipsPageByTwelveAndATwoCharacterTipOffersACall() throws Exception {
		TipsActivity tips = open(TipsActivity.class, "title", "生活贴士");
		ListView list = list(tips, R.id.tips_list);
		// Tips load twelve per page with a footer, and the next page adds two more, for 14.
		assertEquals(12, rows(list));
		assertEquals(1, list.getFooterViewsCount());

		pageWhileBusy(list, 14);
		// Row 3 holds a two-character tip, and tapping it shows a dialog offering a call.
		shadowOf(list).performItemClick(3);
		assertEquals("电话：110", shadowOf(AccountTest.dialog()).getMessage().toString());

		shadowOf(list).performItemClick(0);
		Intent detail = next();
		assertEquals(TipsDetalActivity.class.getName(), detail.getComponent().getClassName());
		final TipsDetalActivity tip = Robolectric.buildActivity(TipsDetalActivity.class, detail).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !tip.progress.isShowing();
			}
		});
		assertEquals("入境须知", ((TextView) tip.findViewById(R.id.t1)).getText().toString());
		assertTrue(((TextView) tip.findViewById(R.id.tview)).getText().toString().startsWith("外国游客"));
	}

	@Test
	public void rowImagesLoadInTheBackgroundAndKeepACopy() throws Exception {
		// The copy's path is the imgPath string resource plus store/22_si.png; deleting it first
		// means the wait can only pass on a copy written during this run.
		final File copy = new File(RuntimeEnvironment.getApplication().getString(R.string.imgPath), "store/22_si.png");
		copy.delete();
		RecommendActivity picks = open(RecommendActivity.class, "title", "本周推荐");
		ListView list = list(picks, R.id.recommend_list_id);
		// Asking for row 4's view starts its image load; the wait needs both a drawable on the
		// view and a non-empty file on disk.
		final ImageView image = (ImageView) list.getAdapter().getView(4, null, list).findViewById(R.id.img);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return image.getDrawable() != null && copy.length() > 0;
			}
		});
		assertNotNull(image.getDrawable());
	}
}
