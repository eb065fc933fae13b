package host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;

/**
 * Host shadow (Robolectric): Robolectric's ViewAnimator shadow keeps a displayed index of its own,
 * which adding and removing children never update. This one shadows nothing of ViewAnimator, so
 * the platform's own code runs, as on a device.
 */
@Implements(ViewAnimator.class)
public class ViewAnimatorShadow extends AnimationEndShadow {
}
