package host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;


/**
 * Host shadow (Robolectric): Robolectric's TabActivity shadow returns a new plain TabHost from
 * getTabHost(), not the layout's @android:id/tabhost as a device does. This one shadows nothing of
 * TabActivity itself, so getTabHost() and getTabWidget() run the platform's own code.
 */
@Implements(TabActivity.class)
public class TabActivityShadow extends ActivityGroupShadow {
}
