package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host shadow (Robolectric): Robolectric's TabHost shadow keeps the tabs in a list of its own and
 * adds no indicator to the TabWidget and no content to the tab host. These shadow nothing of
 * TabHost and TabHost.TabSpec, so the platform's own tab code runs, as on a device.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class SpecShadow {
	}
}
