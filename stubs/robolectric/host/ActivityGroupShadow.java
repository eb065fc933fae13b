package host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * Host shadow (Robolectric): Robolectric's ActivityGroup shadow answers getCurrentActivity() from a
 * field of its own that nothing sets. This one shadows nothing of ActivityGroup, so the platform's
 * code asks the group's LocalActivityManager, as on a device.
 */
@Implements(ActivityGroup.class)
public class ActivityGroupShadow extends EmbeddedActivityShadow {
}
