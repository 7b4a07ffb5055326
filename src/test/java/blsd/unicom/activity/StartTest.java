/*
 * Robolectric tests that drive WelcomeActivity and MainActivity through their controllers and
 * check what they start, schedule and show. The splash tests read started intents and the
 * scheduled alarm through shadows of the activity and of AlarmManager, and they advance the main
 * looper's clock by hand to get past the splash delay. The tab tests read the TabWidget's
 * indicator views and the group's current child activity. No test here needs the data server, so
 * none calls TestSupport.standIns.
 */
package blsd.unicom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import blsd.unicom.push.DpnStartService;

/** The splash and the five tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLeadsToMainOnTapAndAfterItsDelay() {
		// setup runs create through resume. Tapping the image must then start MainActivity at once
		// and finish the splash.
		WelcomeActivity tapped = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		tapped.findViewById(R.id.iv).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tapped.isFinishing());
		// Running past the splash delay after the tap checks that the delayed start does not fire
		// a second MainActivity. getNextStartedActivity removes the intent it returns, so null
		// here means nothing new was started.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals(null, shadowOf(tapped).getNextStartedActivity());

		WelcomeActivity waited = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The two idles bracket the delay. Nothing has started at 900 ms, and MainActivity has
		// started by 1100 ms in total, so the splash delay lies between 0.9 and 1.1 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(900, TimeUnit.MILLISECONDS);
		assertEquals(null, shadowOf(waited).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
		assertEquals(MainActivity.class.getName(), shadowOf(waited).getNextStartedActivity().getComponent().getClassName());
		assertTrue(waited.isFinishing());
	}

	@Test
	public void splashSchedulesThePushServiceEveryFiveMinutes() {
		// Only setup runs here, so the alarm must be set somewhere within the splash's
		// create-to-resume lifecycle.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// 5 * 60 * 1000 = 300000 ms, the repeat interval the alarm must carry.
		assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
		// The PendingIntent's saved intent names the component the alarm fires, which must be
		// DpnStartService.
		Intent service = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(DpnStartService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void theAppMayEndItsProcessesAsExitAppDoes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// GET_PERMISSIONS is needed for requestedPermissions to be filled from the app's manifest;
		// without the flag that array is null.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.KILL_BACKGROUND_PROCESSES));
	}

	@Test
	public void mainShowsFiveTabsWithHomeSelected() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabWidget tabs = main.getTabWidget();
		// There must be exactly five indicators, and the default tab's child activity must be
		// IndexActivity.
		assertEquals(5, tabs.getChildCount());
		assertEquals(IndexActivity.class, main.getCurrentActivity().getClass());
		// Labels come from R.array.typeArr in tab order, so reordering either the array or the
		// tabs breaks the per-index checks below.
		String[] names = main.getResources().getStringArray(R.array.typeArr);
		for (int i = 0; i < 5; i++) {
			// The indicator is taken to be a RelativeLayout whose first child is a LinearLayout
			// with the label at index 1; a change to the indicator layout makes these casts throw
			// ClassCastException.
			LinearLayout indicator = (LinearLayout) ((RelativeLayout) tabs.getChildAt(i)).getChildAt(0);
			TextView label = (TextView) indicator.getChildAt(1);
			assertEquals(names[i], label.getText().toString());
			// Only the selected tab's label is white; the other four must be gray.
			assertEquals(i == 0 ? android.graphics.Color.WHITE : android.graphics.Color.GRAY, label.getCurrentTextColor());
		}
		// The child activity's title view R.id.t1 must show the first tab's name.
		TextView title = (TextView) main.getCurrentActivity().findViewById(R.id.t1);
		assertEquals(names[0], title.getText().toString());

		// Switching to index 2 must create SearchActivity and turn its label white. The test does
		// not check that the home label turns gray again.
		main.getTabHost().setCurrentTab(2);
		assertEquals(SearchActivity.class, main.getCurrentActivity().getClass());
		TextView search = (TextView) ((LinearLayout) ((RelativeLayout) tabs.getChildAt(2)).getChildAt(0)).getChildAt(1);
		assertEquals(android.graphics.Color.WHITE, search.getCurrentTextColor());
	}

	@Test
	public void mainOpensTheTabAndClassNamedByItsExtras() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		Bundle bundle = new Bundle();
		// The extras give the starting tab index (tagIndx), the class name of its content (obj)
		// and its title; idtoprecommend is passed along for TopTypeActivity.
		bundle.putInt("tagIndx", 0);
		bundle.putString("obj", "TopTypeActivity");
		bundle.putString("title", "美食榜");
		bundle.putString("idtoprecommend", "1");
		intent.putExtras(bundle);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// With tagIndx 0 and obj TopTypeActivity, the first tab must show TopTypeActivity instead
		// of IndexActivity, titled from the title extra.
		assertEquals(TopTypeActivity.class, main.getCurrentActivity().getClass());
		assertEquals("美食榜", ((TextView) main.getCurrentActivity().findViewById(R.id.t1)).getText().toString());
	}

	@Test
	public void homeEntriesOpenTheirScreensWithTheirTitles() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// ids, screens and titles are parallel arrays: entry i must read titles[i] from
		// R.array.indexArr and, when tapped, start screens[i] with titles[i] as its title extra.
		int[] ids = { R.id.phbId, R.id.bztuijianId, R.id.zxyouhuiId, R.id.yshtieshiId, R.id.lyxlId };
		Class<?>[] screens = { TopActivity.class, RecommendActivity.class, OfferTypeActivity.class,
				TipsActivity.class, TravelActivity.class };
		String[] titles = main.getResources().getStringArray(R.array.indexArr);
		for (int i = 0; i < ids.length; i++) {
			TextView entry = (TextView) main.getCurrentActivity().findViewById(ids[i]);
			assertEquals(titles[i], entry.getText().toString());
			entry.performClick();
			// The start is read from the application's shadow, which sees the start made by the
			// child home activity; each read removes that intent before the next entry is tapped.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(titles[i], started.getStringExtra("title"));
		}
	}
}
