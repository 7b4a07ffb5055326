/*
 * Takes the place of LocalActivityManager under Robolectric so that TabHost can host activities.
 * startActivity builds each tab's activity once, by reflection on the intent's class name, gives
 * it the manager's parent as its parent, drives it from create to resume, and caches it by tab id.
 * A later start with the same id reuses the cached activity and ignores the new intent.
 * getCurrentActivity returns the last activity started, and getActivity reads the cache.
 */
package blsd.unicom.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host configuration: the real LocalActivityManager needs ActivityThread, which the host lacks.
 * This one starts each tab's activity once through Robolectric, with the tab host as its parent.
 */
@Implements(LocalActivityManager.class)
public class HostLocalActivityManager {
	@RealObject
	private LocalActivityManager real;
	private final Map<String, Activity> activities = new HashMap<String, Activity>();
	private Activity current;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		Activity activity = activities.get(id);
		if (activity == null) {
			try {
				// The activity needs a public no-argument constructor; any failure here is
				// rethrown unchecked and fails the test.
				activity = (Activity) Class.forName(intent.getComponent().getClassName()).newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// mParent is read from the real manager by reflection, so the child's getParent()
			// returns the tab activity.
			ActivityController<Activity> controller = ActivityController.of(activity, intent);
			((ShadowActivity) Shadow.extract(activity)).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
			// Not made visible in a window of its own: TabHost puts its decor view into the tab content.
			controller.create().start().postCreate(null).resume();
			activities.put(id, activity);
		}
		// current is set even when the activity comes from the cache, so getCurrentActivity
		// follows every tab switch.
		current = activity;
		return activity.getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current;
	}

	@Implementation
	protected Activity getActivity(String id) {
		return activities.get(id);
	}
}
