package blsd.unicom.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host configuration: lets the real ActivityGroup run instead of Robolectric's fake. */
@Implements(ActivityGroup.class)
public class HostActivityGroup extends ShadowActivity {
}
