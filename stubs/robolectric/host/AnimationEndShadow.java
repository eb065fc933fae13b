package host;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host shadow (Robolectric): Robolectric runs a view's animation on frames of its own and, at its
 * end, only clears it from the view. On a device the parent drawing the view finishes it then
 * (ViewGroup.finishAnimatingView), which drops a child removed while it animated (an activity
 * group's removed screen) from the children the parent still draws. Here the parent that a view
 * group animated in finishes it when its animation is cleared: at its end, or (unlike a device)
 * midway.
 */
@Implements(ViewGroup.class)
public class AnimationEndShadow extends ShadowViewGroup {

	private ViewParent animatedIn;

	@Override
	protected void setAnimation(Animation animation) {
		super.setAnimation(animation);
		animatedIn = realView.getParent();
	}

	@Override
	protected void clearAnimation() {
		super.clearAnimation();
		ViewParent parent = animatedIn;
		animatedIn = null;
		if (parent instanceof ViewGroup)
			ReflectionHelpers.callInstanceMethod(ViewGroup.class, parent, "finishAnimatingView",
					ClassParameter.from(View.class, realView), ClassParameter.from(Animation.class, null));
	}
}
