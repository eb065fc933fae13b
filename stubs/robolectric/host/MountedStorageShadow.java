package host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host shadow (Robolectric): Robolectric reports external storage as removed unless told
 * otherwise, although its external storage folder is there and writable. This one reports it
 * mounted, as on a device with its storage in place. A state other than removed that is set
 * through ShadowEnvironment.setExternalStorageState (e.g. MEDIA_UNMOUNTED) is still reported.
 */
@Implements(Environment.class)
public class MountedStorageShadow extends ShadowEnvironment {

	@Implementation
	protected static String getExternalStorageState() {
		String state = ShadowEnvironment.getExternalStorageState();
		return Environment.MEDIA_REMOVED.equals(state) ? Environment.MEDIA_MOUNTED : state;
	}
}
