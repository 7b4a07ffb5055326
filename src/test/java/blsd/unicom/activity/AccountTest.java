/*
 * Robolectric tests for the more tab's account, login, registration and feedback screens. setUp
 * takes the DataServer from TestSupport.standIns(), whose records are read to check what the
 * screens stored. The tests set CommonActivity's static userId and userEmail directly. Server
 * replies arrive asynchronously, so results are polled with waitFor, through dialog and
 * waitForNext, instead of being asserted right after a click.
 */
package blsd.unicom.activity;

import static blsd.unicom.activity.HomeScreensTest.next;
import static blsd.unicom.activity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DataServer;

/** The more tab: account, login, registration and feedback. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * records("user") and records("advice") expose what registration and feedback saved.
	 */
	private DataServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.standIns();
	}

	/**
	 * Waits for a showing alert; ProgressDialog is excluded because it is itself an AlertDialog,
	 * and the showPD dialogs would otherwise match.
	 */
	static AlertDialog dialog() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
						&& ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Polls HomeScreensTest.next() until an activity start appears; the one-element array lets the
	 * callable pass the Intent out.
	 */
	static Intent waitForNext() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = next();
				return next[0] != null;
			}
		});
		return next[0];
	}

	private static MoreLoginActivity login(String obj, String email, String password, boolean remember) {
		// tagIndx 3 is what the FavoriteActivity case later expects to come back.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreLoginActivity.class)
				.putExtra("obj", obj).putExtra("tagIndx", 3);
		MoreLoginActivity login = Robolectric.buildActivity(MoreLoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.more_login_email_edit)).setText(email);
		((EditText) login.findViewById(R.id.more_login_passwrod_edit)).setText(password);
		((CheckBox) login.findViewById(R.id.savePassWord)).setChecked(remember);
		// Only submits; callers wait for the dialog, toast or next activity that follows.
		login.findViewById(R.id.more_login).performClick();
		return login;
	}

	@Test
	public void moreTabShowsVersionAndLoginStateAndGuardsFeedback() throws Exception {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals("当前版本 1.0", text(more, R.id.versions1));
		assertEquals("未登录", text(more, R.id.feedback1));
		more.findViewById(R.id.feedback).performClick();
		assertEquals(more.getString(R.string.login), ShadowToast.getTextOfLatestToast());
		more.findViewById(R.id.account).performClick();
		assertEquals(MoreRegistActivity.class.getName(), next().getComponent().getClassName());

		CommonActivity.userId = "1";
		CommonActivity.userEmail = "test@example.com";
		// loadLayout is called again so the screen reads the user fields that were just set.
		more.loadLayout();
		assertEquals("已登录", text(more, R.id.feedback1));
		more.findViewById(R.id.feedback).performClick();
		assertEquals(MoreFeedBackActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void accountScreenOffersRegisterAndLoginOrShowsTheUserWithLogout() throws Exception {
		MoreRegistActivity out = Robolectric.buildActivity(MoreRegistActivity.class).setup().get();
		// The register entry's background is translucent on the account screen, and a key other
		// than Back does not close the screen.
		assertTrue(out.findViewById(R.id.more_regist).getBackground().getAlpha() < 255);
		out.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(out.isFinishing());
		MoreActivity after = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// A MoreActivity built afterwards still shows its title background fully opaque.
		assertEquals(255, after.findViewById(R.id.t1).getBackground().getAlpha());
		out.findViewById(R.id.more_regist).performClick();
		Intent register = next();
		assertEquals(MoreRegisterActivity.class.getName(), register.getComponent().getClassName());
		// The register screen is opened with tab 4.
		assertEquals(4, register.getIntExtra("tagIndx", -1));
		out.findViewById(R.id.more_login).performClick();
		assertEquals(MoreLoginActivity.class.getName(), next().getComponent().getClassName());

		CommonActivity.userId = "1";
		CommonActivity.userEmail = "test@example.com";
		MoreRegistActivity in = Robolectric.buildActivity(MoreRegistActivity.class).setup().get();
		assertEquals("当前账号：test@example.com", text(in, R.id.more_useremail));
		in.findViewById(R.id.more_exit).performClick();
		// Logout clears both shared fields to empty strings and returns to MainActivity on tab 4.
		assertEquals("", CommonActivity.userId);
		assertEquals("", CommonActivity.userEmail);
		Intent main = next();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(4, main.getIntExtra("tagIndx", -1));
	}

	@Test
	public void loginChecksItsFieldsAndRejectsAWrongPassword() throws Exception {
		login("MoreActivity", "", "x", false);
		// An empty email fails locally with the nullusername dialog, before any request.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nullusername),
				shadowOf(dialog()).getMessage().toString());
		login("MoreActivity", "test@example.com", "wrong", false);
		// A wrong password is rejected by the server reply, so the toast is polled; the user stays
		// logged out.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return RuntimeEnvironment.getApplication().getString(R.string.more_isloginlose).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("", CommonActivity.userId);
	}

	@Test
	public void loginSetsTheUserRemembersItAndReturnsWhereItWasAsked() throws Exception {
		// With "remember" ticked, a successful login sets userId "1" and returns to MainActivity
		// with the caller's tab 3 and obj.
		login("FavoriteActivity", "test@example.com", "123456", true);
		Intent back = waitForNext();
		assertEquals("1", CommonActivity.userId);
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(3, back.getIntExtra("tagIndx", -1));
		assertEquals("FavoriteActivity", back.getStringExtra("obj"));

		// Clears the login so the new screen shows the remembered values instead of skipping past
		// the form.
		CommonActivity.userId = "";
		MoreLoginActivity again = Robolectric.buildActivity(MoreLoginActivity.class,
				new Intent().putExtra("obj", "MoreActivity")).setup().get();
		AutoCompleteTextView email = (AutoCompleteTextView) again.findViewById(R.id.more_login_email_edit);
		assertEquals("test@example.com", email.getText().toString());
		assertEquals("123456", text(again, R.id.more_login_passwrod_edit));
		long now = SystemClock.uptimeMillis();
		// A touch on the email field brings up its suggestions, whose first item is the remembered
		// email.
		email.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals("test@example.com", email.getAdapter().getItem(0));
	}

	private static MoreRegisterActivity register(String email, String nick, String password) {
		MoreRegisterActivity register = Robolectric.buildActivity(MoreRegisterActivity.class,
				new Intent().putExtra("obj", "MoreActivity").putExtra("tagIndx", 4)).setup().get();
		((EditText) register.findViewById(R.id.more_regist_email_edit)).setText(email);
		((EditText) register.findViewById(R.id.more_regist_nick_edit)).setText(nick);
		((EditText) register.findViewById(R.id.more_regist_passwrod_edit)).setText(password);
		register.findViewById(R.id.more_regist_register).performClick();
		return register;
	}

	@Test
	public void registrationRefusesAnExistingEmailAndLogsANewUserIn() throws Exception {
		// The existing email is refused by the server reply, so the test waits for the
		// more_emailexist text.
		final MoreRegisterActivity taken = register("test@example.com", "新人", "abc");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(taken, R.id.more_regist_content).equals(taken.getString(R.string.more_emailexist));
			}
		});
		MoreRegisterActivity bad = register("not-an-email", "新人", "abc");
		// A malformed email fails the local pattern check, so the message is already set and needs
		// no wait.
		assertEquals(bad.getString(R.string.more_userMailError), text(bad, R.id.more_regist_content));

		register("new@example.com", "新人", "abc");
		Intent back = waitForNext();
		// The new user gets id "3" and is the third stored user record, carrying the nickname
		// given in the form.
		assertEquals("3", CommonActivity.userId);
		assertEquals("new@example.com", CommonActivity.userEmail);
		// The caller was MoreActivity, so success returns to tab 4.
		assertEquals(4, back.getIntExtra("tagIndx", -1));
		assertEquals("新人", server.records("user").get(2).get("nick"));
	}

	@Test
	public void feedbackCountsDownAsksForTextStoresItAndCloses() throws Exception {
		CommonActivity.userId = "1";
		final MoreFeedBackActivity feedback = Robolectric.buildActivity(MoreFeedBackActivity.class).setup().get();
		feedback.findViewById(R.id.more_feedbackcommit).performClick();
		assertEquals(feedback.getString(R.string.more_feedback_isnull), shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();

		EditText text = (EditText) feedback.findViewById(R.id.more_feedbackvalues);
		text.setText("希望增加地铁线路图");
		// The nine-character text leaves 491, so the count starts from 500.
		assertEquals("还可输入491字", text(feedback, R.id.more_feedback_prompt));
		feedback.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(feedback.getString(R.string.more_feedback_delete), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the tasks queued on the main looper so the click's effects finish before the next
		// step.
		shadowOf(Looper.getMainLooper()).idle();

		feedback.findViewById(R.id.more_feedbackcommit).performClick();
		final List<Map<String, String>> advice = server.records("advice");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Waits until the record is stored and the success dialog is showing, since both
				// follow the asynchronous reply.
				return advice.size() == 1 && feedback.getString(R.string.more_feedback_ok).equals(shadowOf(dialog()).getMessage().toString());
			}
		});
		assertEquals("希望增加地铁线路图", advice.get(0).get("content"));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(feedback.isFinishing());
	}
}
