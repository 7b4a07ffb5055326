package blsd.unicom.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host configuration: lets the real TabActivity run instead of Robolectric's fake. */
@Implements(TabActivity.class)
public class HostTabActivity extends ShadowActivity {
}
