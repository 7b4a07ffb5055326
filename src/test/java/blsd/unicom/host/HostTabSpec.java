package blsd.unicom.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host configuration: lets the real TabHost.TabSpec run instead of Robolectric's fake. */
@Implements(TabHost.TabSpec.class)
public class HostTabSpec {
}
