/*
 * Checks the search screen, the business list and the store detail with its sub-screens, all
 * against the DataServer from TestSupport.standIns. Helpers build each screen and block with
 * waitFor until its progress dialog or other loading markers settle, so assertions see finished
 * data. Clicks that open screens are read back as intents with next() and fed to
 * Robolectric.buildActivity to carry on the journey. tap() sends a real down/up touch pair,
 * choose() pairs such a touch with a spinner selection, and detail() builds DetailActivity from
 * "id,type" entries and waits until its store, comment and weather parts have all loaded.
 */
package blsd.unicom.activity;

import static blsd.unicom.activity.AccountTest.dialog;
import static blsd.unicom.activity.HomeScreensTest.list;
import static blsd.unicom.activity.HomeScreensTest.next;
import static blsd.unicom.activity.HomeScreensTest.open;
import static blsd.unicom.activity.HomeScreensTest.pageToEnd;
import static blsd.unicom.activity.HomeScreensTest.pageWhileBusy;
import static blsd.unicom.activity.HomeScreensTest.rows;
import static blsd.unicom.activity.NearbyTest.text;
import static blsd.unicom.activity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.DataServer;

/** Yellow-pages search, the business list and the store detail with its sub-screens. */
@RunWith(RobolectricTestRunner.class)
public class SearchDetailTest {
	private DataServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.standIns();
	}

	private static SearchActivity search() throws Exception {
		final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// loadLayout is called directly after setup, and its loading is awaited through the
		// progress dialog.
		search.loadLayout();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !search.progress.isShowing();
			}
		});
		return search;
	}

	private static View entry(SearchActivity search, int group, int child) {
		// group picks a block of main_search and child an entry inside it, so entry(0, 1) is the
		// second entry of the first block.
		return ((LinearLayout) ((LinearLayout) search.findViewById(R.id.main_search)).getChildAt(group)).getChildAt(child);
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// A down then an up at (5, 5), 50 ms apart and inside the view's bounds, so touch
		// listeners see a whole tap, which performClick would not deliver.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	static void waitIdle(final CommonActivity screen) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !screen.progress.isShowing();
			}
		});
	}

	@Test
	public void searchOpensTheBusinessListForAnEntryOrAQueryButNotForNothing() throws Exception {
		SearchActivity search = search();
		entry(search, 0, 1).performClick();
		Intent list = next();
		assertEquals(BusinessListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("district='王府井'", list.getStringExtra("stcondition"));
		assertEquals("王府井", list.getStringExtra("stchildname"));
		assertTrue(list.getStringExtra("xml").contains("<stchildname>四星及以上</stchildname>"));

		// With the input still empty the tap starts no screen.
		tap(search.findViewById(R.id.search_btn));
		assertNull(next());

		((EditText) search.findViewById(R.id.search_input)).setText("烤鸭");
		tap(search.findViewById(R.id.search_btn));
		Intent query = next();
		assertEquals("烤鸭", query.getStringExtra("nameoraddress"));
		final BusinessListActivity found = Robolectric.buildActivity(BusinessListActivity.class, query).setup().get();
		ListView rows = list(found, R.id.business_list);
		// The query 烤鸭 is expected to match three businesses.
		assertEquals(3, rows(rows));
	}

	@Test
	public void businessListPreselectsItsChannelAndRequeriesOnATouchedSpinner() throws Exception {
		SearchActivity search = search();
		entry(search, 1, 5).performClick();
		final BusinessListActivity list = Robolectric.buildActivity(BusinessListActivity.class, next()).setup().get();
		final ListView rows = list(list, R.id.business_list);
		Spinner district = (Spinner) list.findViewById(R.id.spinner_district);
		final Spinner channel = (Spinner) list.findViewById(R.id.spinner_channel);
		// Entry (1, 5) preselects channel position 5, leaves district at 0 and shows 10 rows.
		assertEquals(5, channel.getSelectedItemPosition());
		assertEquals(0, district.getSelectedItemPosition());
		assertEquals(10, rows(rows));
		String firstStar = text(rows.getAdapter().getView(0, null, rows), R.id.near_list_name);

		// The district spinner is touched before its selection changes, as the screen requeries on
		// a touched spinner; the wait then expects the channel reset to 0 and 5 rows.
		tap(district);
		district.setSelection(2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return channel.getSelectedItemPosition() == 0 && rows(rows) == 5 && !list.progress.isShowing();
			}
		});
		View first = rows.getAdapter().getView(0, null, rows);
		assertEquals("全聚德烤鸭店", text(first, R.id.near_list_name));

		shadowOf(rows).performItemClick(1);
		Intent detail = next();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1,2", detail.getStringArrayExtra("dataArray")[0]);

		choose(list, channel, 5, 10);
		// Choosing channel 5 again brings back 10 rows with the same first name as the preselected
		// list.
		assertEquals(firstStar, text(rows.getAdapter().getView(0, null, rows), R.id.near_list_name));
	}

	/** Touches a spinner, chooses a position and waits for the list to hold that many rows. */
	private static void choose(final BusinessListActivity list, Spinner spinner, int position, final int count) throws Exception {
		// Touching first makes the selection a touched spinner's choice, which triggers the
		// requery; the wait looks up business_list afresh each time and ends at the expected row
		// count with progress hidden.
		tap(spinner);
		spinner.setSelection(position);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView rows = (ListView) list.findViewById(R.id.business_list);
				return rows(rows) == count && !list.progress.isShowing();
			}
		});
	}

	@Test
	public void spinnersSearchWithTheObjectTypeOfTheChosenEntry() throws Exception {
		SearchActivity search = search();
		entry(search, 1, 3).performClick();
		BusinessListActivity list = Robolectric.buildActivity(BusinessListActivity.class, next()).setup().get();
		// Entry (1, 3) shows 5 rows; channel 4 then narrows them to 4 and district 1 gives 8, both
		// searches keeping that entry's object type.
		assertEquals(5, rows(list(list, R.id.business_list)));
		choose(list, (Spinner) list.findViewById(R.id.spinner_channel), 4, 4);
		choose(list, (Spinner) list.findViewById(R.id.spinner_district), 1, 8);
	}

	@Test
	public void aQueryPagesFromTheServerToItsEnd() throws Exception {
		SearchActivity search = search();
		((EditText) search.findViewById(R.id.search_input)).setText("大街");
		tap(search.findViewById(R.id.search_btn));
		BusinessListActivity found = Robolectric.buildActivity(BusinessListActivity.class, next()).setup().get();
		ListView rows = list(found, R.id.business_list);
		// The first page holds 10 rows; the paging helpers then go on with 20 as their count.
		assertEquals(10, rows(rows));
		pageWhileBusy(rows, 20);
		pageToEnd(rows, 20);
	}

	static DetailActivity detail(String... dataArray) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
		// The first "id,type" entry names the screen's own object, e.g. "1,2" gives idobject "1"
		// and idobjtype "2"; the whole array goes along as dataArray for the arrows.
		intent.putExtra("idobject", dataArray[0].split(",")[0]);
		intent.putExtra("idobjtype", dataArray[0].split(",")[1]);
		intent.putExtra("dataArray", dataArray);
		final DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View weather = detail.findViewById(R.id.weather);
				// Loading is done in three parts: the progress dialog hides, the comment count
				// fills or the comment link is gone, and the weather text fills or the weather
				// view is gone, so stores without comments or weather also finish.
				return !detail.progress.isShowing()
						&& (text(detail.getWindow().getDecorView(), R.id.detail_comment_count).length() > 0
								|| detail.findViewById(R.id.link_comment).getVisibility() == View.GONE)
						&& (((TextView) weather).getText().length() > 0 || weather.getVisibility() == View.GONE);
			}
		});
		return detail;
	}

	@Test
	public void detailShowsTheStoreWithItsFirstCommentAndWeather() throws Exception {
		DetailActivity detail = detail("1,2", "2,2");
		View root = detail.getWindow().getDecorView();
		assertEquals("全聚德烤鸭店", text(root, R.id.detail_name));
		assertEquals(4.5f, ((RatingBar) detail.findViewById(R.id.detail_rb)).getRating(), 0.01);
		assertEquals("工作日午市套餐八折", text(root, R.id.detail_xiangxun));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.link_xiangxun).getVisibility());
		assertEquals("优惠", ((TextView) ((LinearLayout) detail.findViewById(R.id.link_xiangxun)).getChildAt(0)).getText().toString());
		assertEquals("010-65001111", text(root, R.id.detail_tel));
		assertEquals("10:30-21:30", text(root, R.id.detail_shoptimes));
		assertEquals("1", text(root, R.id.detail_comment_count));
		assertEquals("游客", text(root, R.id.detail_comment_person));
		assertEquals("今天：晴转多云/-3～6℃　现在：晴/2℃", text(root, R.id.weather));
		// The favourite button is checked by the drawable resource its background was made from.
		assertEquals(R.drawable.collect_btn, shadowOf(detail.findViewById(R.id.favorite_btn).getBackground()).getCreatedFromResId());
	}

	@Test
	public void arrowsWalkTheListAndTurnGrayAtItsEnds() throws Exception {
		final DetailActivity detail = detail("1,2", "2,2", "4,2");
		// Opening on the first of three entries shows the gray left arrow and the live right
		// arrow.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.leftGray).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.right).getVisibility());
		// Each move reloads the store, then its favourite state and first comment: the next move waits for all.
		final String[][] stores = { { "东来顺饭庄", "涮羊肉很地道，就是人有点多。" }, { "护国寺小吃", null } };
		for (final String[] store : stores) {
			detail.findViewById(R.id.right).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					View root = detail.getWindow().getDecorView();
					// A null comment marks a store without comments, whose comment link must be
					// gone.
					return store[0].equals(text(root, R.id.detail_name)) && (store[1] == null
							? detail.findViewById(R.id.link_comment).getVisibility() == View.GONE
							: store[1].equals(text(root, R.id.detail_comment_content)));
				}
			});
		}
		// After two moves along 1,2 → 2,2 → 4,2 the last entry is shown: left is live, right is
		// gray and the live right arrow is gone.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.left).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rightGray).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.right).getVisibility());
		// Tapping the gray arrow keeps the last store on screen.
		detail.findViewById(R.id.rightGray).performClick();
		waitIdle(detail);
		assertEquals("护国寺小吃", text(detail.getWindow().getDecorView(), R.id.detail_name));
	}

	@Test
	public void twoQuickArrowTapsShowTheLaterEntry() throws Exception {
		final DetailActivity detail = detail("1,2", "2,2", "4,2");
		// The second tap comes once the first entry's reply is in, but before it is handled.
		detail.findViewById(R.id.right).performClick();
		Thread.sleep(300);
		detail.findViewById(R.id.right).performClick();
		Thread.sleep(300);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "护国寺小吃".equals(text(detail.getWindow().getDecorView(), R.id.detail_name)) && !detail.progress.isShowing();
			}
		});
		// The extra pause and looper drain let any late handling of the first tap land; the later
		// store must still be the one shown.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("护国寺小吃", text(detail.getWindow().getDecorView(), R.id.detail_name));
	}

	@Test
	public void aShortNumberToastsAndACallIsDialledAndRecorded() throws Exception {
		// Entry "22,1" has a number the screen rejects, so its phone tap toasts error_tel.
		DetailActivity square = detail("22,1");
		square.findViewById(R.id.link_tel).performClick();
		assertEquals(square.getString(R.string.error_tel), ShadowToast.getTextOfLatestToast());

		DetailActivity store = detail("1,2");
		store.findViewById(R.id.link_tel).performClick();
		AlertDialog call = dialog();
		assertEquals("电话：010-65001111", shadowOf(call).getMessage().toString());
		// Confirming starts a CALL intent for the number and sends a phonecall record, which
		// arrives asynchronously and is awaited.
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent dial = next();
		assertEquals("android.intent.action.CALL", dial.getAction());
		assertEquals("tel:010-65001111", dial.getDataString());
		final List<Map<String, String>> calls = server.records("phonecall");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return calls.size() == 1;
			}
		});
		assertEquals("010-65001111", calls.get(0).get("tel"));
		assertEquals("1", calls.get(0).get("idobject"));
	}

	@Test
	public void backFromAFavouriteReturnsToTheFavouritesTab() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
				.putExtra("idobject", "1").putExtra("idobjtype", "2").putExtra("isfavorite", "Y")
				.putExtra("dataArray", new String[] { "1,2" });
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		// With isfavorite "Y", back returns to MainActivity on tab index 3 and finishes the
		// detail; -1 as the default would show the extra was never set.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent main = next();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(3, main.getIntExtra("tagIndx", -1));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void imagesOfAStorePageWithArrowsAndOpenTheFullViewThatFlings() throws Exception {
		DetailActivity detail = detail("1,2");
		detail.findViewById(R.id.img).performClick();
		final MayfairTypeActivity images = Robolectric.buildActivity(MayfairTypeActivity.class, next()).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The counter reads position/total, so "1/2" is the first of two images.
				return "1/2".equals(text(images.getWindow().getDecorView(), R.id.t1));
			}
		});
		images.findViewById(R.id.right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "2/2".equals(text(images.getWindow().getDecorView(), R.id.t1));
			}
		});
		assertEquals(View.VISIBLE, images.findViewById(R.id.rightGray).getVisibility());
		images.findViewById(R.id.clickview).performClick();
		Intent full = next();
		// The full view gets the zero-based index, 1 for the second image.
		assertEquals(1, full.getIntExtra("id", -1));

		final MayfairActivity view = Robolectric.buildActivity(MayfairActivity.class, full).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((android.widget.ImageView) view.findViewById(R.id.imageView)).getDrawable() != null;
			}
		});
		View image = view.findViewById(R.id.imageView);
		long now = SystemClock.uptimeMillis();
		// A 200-pixel rightward drag in 40 ms (x 100 → 200 → 300) acts as a fling; the index
		// handed back afterwards is 0, one image earlier.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 300, 100, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		view.findViewById(R.id.clickview).performClick();
		Intent back = next();
		assertEquals(MayfairTypeActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(0, back.getIntExtra("id", -1));
	}

	@Test
	public void taxiCardOfferAndDescriptionOpenTheirScreens() throws Exception {
		DetailActivity detail = detail("1,2");
		// Taxi card, offer and description each open their own screen, built from the intent
		// next() reads back; the taxi card's button finishes its screen.
		detail.findViewById(R.id.texicard_btn).performClick();
		DetailTexiCardActivity card = Robolectric.buildActivity(DetailTexiCardActivity.class, next()).setup().get();
		assertEquals("全聚德烤鸭店", text(card.getWindow().getDecorView(), R.id.texi_card_show1));
		card.findViewById(R.id.texi_card_button).performClick();
		assertTrue(card.isFinishing());

		detail.findViewById(R.id.link_xiangxun).performClick();
		DetailConcessionsActivity offer = Robolectric.buildActivity(DetailConcessionsActivity.class, next()).setup().get();
		assertEquals("工作日午市套餐八折", text(offer.getWindow().getDecorView(), R.id.concessions_page_id));

		detail.findViewById(R.id.link_content).performClick();
		DetailContentActivity content = Robolectric.buildActivity(DetailContentActivity.class, next()).setup().get();
		assertTrue(text(content.getWindow().getDecorView(), R.id.content_page_id).startsWith("全聚德烤鸭店主营中餐"));
	}

	@Test
	public void aViewPointShowsItsBigImageAndDescription() throws Exception {
		final ViewPointActivity point = open(ViewPointActivity.class, "title", "故宫博物院", "idobject", "21", "idobjtype", "1");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The view point has loaded once its progress view is gone.
				return point.findViewById(R.id.progress).getVisibility() == View.GONE;
			}
		});
		assertEquals(View.VISIBLE, point.findViewById(R.id.stvpimage).getVisibility());
		assertTrue(((android.widget.ImageView) point.findViewById(R.id.stvpimage)).getDrawable() != null);
		assertTrue(text(point.getWindow().getDecorView(), R.id.stdescformobile).startsWith("故宫博物院是北京著名景点"));
	}
}
