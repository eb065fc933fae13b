package host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host shadow (Robolectric): Robolectric's finish() only marks the activity finished. On a device an
 * embedded activity (one with a parent, as in a tab or an activity group) does not finish itself:
 * finish() hands it to its parent's finishFromChild, whose default finishes the parent in turn.
 * This one does that for embedded activities and keeps Robolectric's behaviour for the others.
 */
@Implements(Activity.class)
public class EmbeddedActivityShadow extends ShadowActivity {

	@RealObject
	private Activity self;

	@Implementation
	@Override
	protected void finish() {
		Activity parent = self.getParent();
		if (parent != null) {
			parent.finishFromChild(self);
		} else {
			super.finish();
		}
	}
}
