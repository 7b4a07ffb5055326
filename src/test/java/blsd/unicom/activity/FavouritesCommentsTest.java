/*
 * Checks favourites and comments against the DataServer from TestSupport.standIns, whose records
 * lists show what each action stored. Helpers imported from AccountTest, HomeScreensTest and
 * SearchDetailTest open screens, wait for lists and take the next started intent. The static
 * CommonActivity.userId is set to "1" in tests that act as a logged-in user; tests that leave it
 * unset expect the login screen. A logged-in tap changes the server's records and the button's
 * drawable. The comment screen's hint shows how many characters are left.
 */
package blsd.unicom.activity;

import static blsd.unicom.activity.AccountTest.text;
import static blsd.unicom.activity.AccountTest.waitForNext;
import static blsd.unicom.activity.HomeScreensTest.list;
import static blsd.unicom.activity.HomeScreensTest.next;
import static blsd.unicom.activity.HomeScreensTest.pageWhileBusy;
import static blsd.unicom.activity.HomeScreensTest.rows;
import static blsd.unicom.activity.SearchDetailTest.detail;
import static blsd.unicom.activity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubs.DataServer;

/** Favourites and comments, each behind a login. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesCommentsTest {
	/**
	 * Kept from setUp so that each test can read the records the server holds after an action.
	 */
	private DataServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.standIns();
	}

	/**
	 * Polls until the latest toast equals the given string resource; only the most recent toast
	 * counts, so a later toast with other text hides an earlier match.
	 */
	private static void waitForToast(final int text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void favouriteAndCommentButtonsAskALoggedOutUserToLogIn() throws Exception {
		DetailActivity detail = detail("2,2");
		detail.findViewById(R.id.favorite_btn).performClick();
		Intent login = next();
		assertEquals(MoreLoginActivity.class.getName(), login.getComponent().getClassName());
		// The login intent names the screen it came from and the object's id. The detail screen
		// finishes, so a new one is opened for the comment button.
		assertEquals("DetailActivity", login.getStringExtra("obj"));
		assertEquals("2", login.getStringExtra("idobject"));
		assertTrue(detail.isFinishing());
		detail = detail("2,2");
		detail.findViewById(R.id.comment_btn).performClick();
		assertEquals(MoreLoginActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void aLoggedInUserAddsThenDropsAFavourite() throws Exception {
		CommonActivity.userId = "1";
		DetailActivity detail = detail("2,2");
		// getCreatedFromResId gives the drawable resource behind the background, so the button's
		// state is read without comparing pixels.
		assertEquals(R.drawable.collect_btn, shadowOf(detail.findViewById(R.id.favorite_btn).getBackground()).getCreatedFromResId());
		detail.findViewById(R.id.favorite_btn).performClick();
		waitForToast(R.string.addFavourites_01);
		// The favourite records go from 3 after the add back to 2 after the drop, so the server
		// began with two.
		assertEquals(3, server.records("favourite").size());
		assertEquals(R.drawable.collect_off, shadowOf(detail.findViewById(R.id.favorite_btn).getBackground()).getCreatedFromResId());
		detail.findViewById(R.id.favorite_btn).performClick();
		waitForToast(R.string.dropFavourites_01);
		assertEquals(2, server.records("favourite").size());
		assertEquals(R.drawable.collect_btn, shadowOf(detail.findViewById(R.id.favorite_btn).getBackground()).getCreatedFromResId());
	}

	@Test
	public void favouritesTabAsksForALoginThenListsOpensAndDeletes() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getTabHost().setCurrentTab(3);
		Intent login = next();
		assertEquals(MoreLoginActivity.class.getName(), login.getComponent().getClassName());
		// tagIndx 3 in the login intent matches the favourites tab chosen above.
		assertEquals(3, login.getIntExtra("tagIndx", -1));
		// As the start tab, as the back key of a favourite's detail opens it.
		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tagIndx", 3).putExtra("obj", "FavoriteActivity")).setup();
		assertEquals(MoreLoginActivity.class.getName(), next().getComponent().getClassName());

		CommonActivity.userId = "1";
		// With userId set, the screen lists the user's favourites instead of asking for a login;
		// list waits for the adapter and the dialog.
		FavoriteActivity favourites = Robolectric.buildActivity(FavoriteActivity.class, new Intent().putExtra("tagIndx", 3)).setup().get();
		final ListView list = list(favourites, R.id.favorite_list);
		assertEquals(2, rows(list));
		// The two rows open different screens: row 1 opens ViewPointActivity, and row 0 opens
		// DetailActivity with isfavorite set to "Y".
		shadowOf(list).performItemClick(1);
		assertEquals(ViewPointActivity.class.getName(), next().getComponent().getClassName());
		shadowOf(list).performItemClick(0);
		Intent detail = next();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Y", detail.getStringExtra("isfavorite"));

		// The long-click listener is called directly with a null view and position 0, and
		// RoboMenuItem(0) then picks the context item with id 0.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		favourites.onContextItemSelected(new RoboMenuItem(0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == 1;
			}
		});
		// The only record left has store "21", so the favourite deleted was the one at row 0.
		assertEquals("21", server.records("favourite").get(0).get("store"));
	}

	@Test
	public void commentsPageAndOpenOne() throws Exception {
		CommentListActivity comments = Robolectric.buildActivity(CommentListActivity.class, new Intent()
				.putExtra("idobject", "7").putExtra("idobjtype", "2")).setup().get();
		ListView list = list(comments, R.id.comment_list_page_id);
		// The first page has ten comments; pageWhileBusy brings the list to twelve with the footer
		// kept, so row 11 is the last comment loaded.
		assertEquals(10, rows(list));
		pageWhileBusy(list, 12);
		shadowOf(list).performItemClick(11);
		CommentItemActivity item = Robolectric.buildActivity(CommentItemActivity.class, next()).setup().get();
		assertEquals("小北", text(item, R.id.detail_comment_person));
		assertEquals("第3次来，服务一如既往地好。", text(item, R.id.detail_comment_content));
	}

	/**
	 * Builds the comment screen for one store with the name, type and dataArray extras, and
	 * returns only after its progress dialog has closed.
	 */
	private static DetailCommentActivity comment(String store) throws Exception {
		final DetailCommentActivity comment = Robolectric.buildActivity(DetailCommentActivity.class, new Intent()
				.putExtra("name", "店").putExtra("idobject", store).putExtra("idobjtype", "2")
				.putExtra("dataArray", new String[] { store + ",2" })).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !comment.progress.isShowing();
			}
		});
		return comment;
	}

	@Test
	public void aCommentIsAddedWithStarsWithinItsLimit() throws Exception {
		CommonActivity.userId = "1";
		DetailCommentActivity comment = comment("2");
		EditText text = (EditText) comment.findViewById(R.id.comment_content_id);
		comment.findViewById(R.id.comment_btn_id).performClick();
		// An empty submit only switches hint2 to comment_hint6.
		assertEquals(comment.getString(R.string.comment_hint6), text(comment, R.id.comment_hint2));
		// new char[141] filled by replace gives 141 copies of one character, one more than the
		// limit: 4 characters leave 136, so the limit is 140.
		text.getText().append(new String(new char[141]).replace('\0', '好'));
		assertEquals(comment.getString(R.string.comment_hint5), text(comment, R.id.comment_hint2));
		comment.findViewById(R.id.comment_btn_id).performClick();
		// Over the limit, hint2 shows comment_hint5 and submitting only shows the comment_hint7
		// toast.
		assertEquals(comment.getString(R.string.comment_hint7), ShadowToast.getTextOfLatestToast());

		text.getText().replace(0, text.length(), "羊肉新鲜");
		assertEquals("还可输入136字", text(comment, R.id.comment_hint2));
		((RatingBar) comment.findViewById(R.id.comment_rb_id)).setRating(4);
		comment.findViewById(R.id.comment_btn_id).performClick();
		// A valid submit returns to DetailActivity; waitForNext waits for that start because the
		// reply comes back on another thread.
		Intent back = waitForNext();
		assertEquals(DetailActivity.class.getName(), back.getComponent().getClassName());
		// The newest record is the last one in the list; it holds the text, the rating 4 as "4"
		// and the user "1".
		Map<String, String> added = server.records("comment").get(server.records("comment").size() - 1);
		assertEquals("羊肉新鲜", added.get("text"));
		assertEquals("4", added.get("stars"));
		assertEquals("1", added.get("user"));
	}

	@Test
	public void aUsersOwnCommentIsEditedInPlace() throws Exception {
		CommonActivity.userId = "1";
		// Store 7 already has a comment by user 1, so the screen opens with that text filled in.
		DetailCommentActivity comment = comment("7");
		EditText text = (EditText) comment.findViewById(R.id.comment_content_id);
		assertEquals("第3次来，服务一如既往地好。", text.getText().toString());
		text.setText("改过的点评");
		comment.findViewById(R.id.comment_btn_id).performClick();
		waitForNext();
		List<Map<String, String>> comments = server.records("comment");
		// Record 2, the user's comment, now holds the edited text, and the total of 14 checks that
		// no extra record was added.
		assertEquals(14, comments.size());
		assertEquals("改过的点评", comments.get(2).get("text"));
	}
}
