package host;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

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

	/**
	 * A GLSurfaceView keeps Robolectric's own treatment (no GL surface, its GL thread paused and
	 * ended between tests); it only has to sit below the SurfaceView shadow above.
	 */
	@Implements(GLSurfaceView.class)
	public static class GL extends SurfaceCreatedShadow {

		@RealObject
		private GLSurfaceView realView;

		@Implementation
		protected void __constructor__(Context context) {
			track();
		}

		@Implementation
		protected void __constructor__(Context context, AttributeSet attrs) {
			track();
		}

		@SuppressWarnings("unchecked")
		private void track() {
			((Collection<WeakReference<GLSurfaceView>>) ReflectionHelpers.getStaticField(ShadowGLSurfaceView.class,
					"surfaceViews")).add(new WeakReference<GLSurfaceView>(realView));
		}

		@Implementation
		@Override
		protected void onAttachedToWindow() {
		}

		@Implementation
		protected void onPause() {
		}

		@Implementation
		protected void onResume() {
		}

		@Resetter
		public static void reset() {
			ShadowGLSurfaceView.reset();
		}
	}
}
