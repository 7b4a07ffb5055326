/*
 * Exercises the push-notice service and the boot receiver against the DataServer returned by
 * TestSupport.standIns, whose "notice" and "report" record lists the tests edit and read. poll()
 * starts DpnStartService once, waits until it stops itself, drains the main looper and returns
 * every notification the shadow manager holds. A test can then check both what was posted and what
 * the server has left.
 */
package blsd.unicom.activity;

import static blsd.unicom.activity.AccountTest.text;
import static blsd.unicom.activity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import blsd.unicom.push.BootReceiver;
import blsd.unicom.push.DpnStartService;
import stubs.DataServer;

/** Push notices: the poll, the status-bar notice and its screen, and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private DataServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.standIns();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The device ID set here is what the removal report must carry as device_idef.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
	}

	private List<Notification> poll() throws Exception {
		final ServiceController<DpnStartService> service = Robolectric.buildService(DpnStartService.class).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service.get()).isStoppedBySelf();
			}
		});
		// Posting may be queued on the main thread, so the looper is drained before the
		// notifications are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void aPollPostsEachPendingNoticeOnceAndItsTapShowsIt() throws Exception {
		List<Notification> notices = poll();
		assertEquals(2, notices.size());
		// Delivered notices are taken off the server, leaving its notice list empty.
		assertEquals(0, server.records("notice").size());

		// Posting order is not relied on; the notice is picked by its title.
		Notification first = notices.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString().equals("王府井美食节")
				? notices.get(0) : notices.get(1);
		assertEquals(R.drawable.icon, first.getSmallIcon().getResId());
		Intent tap = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(NotificationDetailsActivity.class.getName(), tap.getComponent().getClassName());
		NotificationDetailsActivity details = Robolectric.buildActivity(NotificationDetailsActivity.class, tap).setup().get();
		assertEquals("王府井美食节", text(details, R.id.ndpTitle));
		assertEquals("本周末王府井美食节开幕，凭本应用可领取优惠券。", text(details, R.id.ndpDetail));
		assertEquals("http://127.0.0.1:18081/img/store/2_mi.png", text(details, R.id.ndpUrlLink));

		// The records are gone, so a second poll posts nothing more and the count stays at 2.
		assertEquals(2, poll().size());
	}

	@Test
	public void aNoticeWithoutTitleIsTitledWithTheAppName() throws Exception {
		// Dropping the first record leaves the one the test expects to be titled with the app
		// name.
		server.records("notice").remove(0);
		Notification notice = poll().get(0);
		assertEquals("城市指南消息通知", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void aPollWithNothingPendingPostsNothing() throws Exception {
		server.records("notice").clear();
		assertEquals(0, poll().size());
	}

	@Test
	public void bootSetsTheAlarmAndRemovalReportsTheDevice() throws Exception {
		new BootReceiver().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Boot schedules a repeating alarm every 5 × 60 × 1000 = 300000 ms, five minutes.
		assertEquals(5 * 60 * 1000, shadowOf(am).getNextScheduledAlarm().getIntervalMs());

		new BootReceiver().onReceive(app, new Intent("android.intent.action.PACKAGE_REMOVED", Uri.parse("package:blsd.unicom.activity")));
		final List<Map<String, String>> reports = server.records("report");
		// The report reaches the server asynchronously, so the test waits for exactly one record
		// before reading its fields.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reports.size() == 1;
			}
		});
		assertEquals("860000000000001", reports.get(0).get("device_idef"));
		assertEquals("blsd.unicom.activity", reports.get(0).get("device_url"));
	}
}
