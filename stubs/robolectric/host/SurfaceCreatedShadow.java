package host;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Host shadow (Robolectric): Robolectric's SurfaceView never creates its surface, so its holder's
 * callbacks are never told. On a device the surface is created once the view is in a shown
 * window; here the callbacks hear surfaceCreated when the view is attached to its window.
 */
@Implements(SurfaceView.class)
public class SurfaceCreatedShadow extends ShadowSurfaceView {

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		FakeSurfaceHolder holder = getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
	}
}
