/*
 * Static helpers that every test that needs data calls. standIns clears the static login and
 * location fields of CommonActivity and LocationActivity, then starts StubServers and returns its
 * DataServer. waitFor spins the main looper until a condition holds.
 */
package blsd.unicom.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import stubs.DataServer;
import stubs.StubServers;

/** Shared by the tests: the stand-ins at their seed state, a logged-out app, and waiting for the app's threads. */
final class TestSupport {
	private TestSupport() {
	}

	static DataServer standIns() throws Exception {
		// These fields are static and outlive a single test, so clearing them first makes each
		// test start logged out and with no location.
		CommonActivity.userId = "";
		CommonActivity.userEmail = "";
		LocationActivity.myLat = 0;
		LocationActivity.myLng = 0;
		LocationActivity.myAddress = null;
		return StubServers.start();
	}

	/** Runs the main looper until the condition holds: the app's workers post their results there. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The wait gives up after 10 s of wall-clock time. It idles the looper every 20 ms so that
		// results posted by worker threads are handled, and it checks the condition after each
		// idle.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
