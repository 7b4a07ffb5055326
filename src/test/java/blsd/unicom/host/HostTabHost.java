package blsd.unicom.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host configuration: lets the real TabHost run instead of Robolectric's fake. */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {
}
