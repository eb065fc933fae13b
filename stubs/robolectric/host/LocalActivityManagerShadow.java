package host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host shadow (Robolectric): the platform's LocalActivityManager starts its embedded activities
 * through ActivityThread.startActivityNow, which fails under Robolectric. This one runs them
 * through Robolectric's activity controllers instead, with the same rules: one activity an id, the
 * group as their parent, an id started again with an equal intent keeps its activity, another
 * intent replaces it, and the group's lifecycle reaches the current one. Their windows are not
 * made visible on their own: the group shows their decor views, as on a device.
 */
@Implements(LocalActivityManager.class)
public class LocalActivityManagerShadow {

	private static final int RESUMED = 3, PAUSED = 2, STOPPED = 1;

	private Activity parent;
	private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<String, ActivityController<? extends Activity>>();
	private final Map<String, Integer> states = new HashMap<String, Integer>();
	private String currentId;
	private boolean groupResumed;

	@Implementation
	protected void __constructor__(Activity parent, boolean singleMode) {
		this.parent = parent;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> child = children.get(id);
		if (child != null && !child.get().getIntent().filterEquals(intent)) {
			destroyActivity(id, true);
			child = null;
		}
		if (currentId != null && !currentId.equals(id))
			moveTo(currentId, PAUSED);
		if (child == null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (info == null)
				throw new IllegalArgumentException("no activity for " + intent);
			try {
				child = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			ReflectionHelpers.setField(child.get(), "mParent", parent);
			// Robolectric's activity shadow answers getParent() from its own field.
			Shadows.shadowOf(child.get()).setParent(parent);
			// As Activity.attach does for a child: its window is contained in the group's, so it
			// takes no action bar of its own.
			child.get().getWindow().setContainer(parent.getWindow());
			ReflectionHelpers.setField(child.get(), "mEmbeddedID", id);
			children.put(id, child);
			child.create().start().postCreate(null);
			states.put(id, PAUSED);
		} else if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
			child.newIntent(intent);
		}
		currentId = id;
		if (groupResumed)
			moveTo(id, RESUMED);
		return child.get().getWindow();
	}

	private void moveTo(String id, int state) {
		ActivityController<? extends Activity> child = children.get(id);
		Integer now = states.get(id);
		if (child == null || now == null || now == state)
			return;
		if (state == RESUMED) {
			if (now == STOPPED)
				child.restart();
			child.resume();
		} else if (state == PAUSED) {
			if (now == RESUMED)
				child.pause();
			else
				return;
		} else {
			if (now == RESUMED)
				child.pause();
			child.stop();
		}
		states.put(id, state);
	}

	@Implementation
	protected Window destroyActivity(String id, boolean finish) {
		ActivityController<? extends Activity> child = children.get(id);
		if (child == null)
			return null;
		moveTo(id, STOPPED);
		child.destroy();
		children.remove(id);
		states.remove(id);
		if (id.equals(currentId))
			currentId = null;
		return child.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> child = children.get(id);
		return child == null ? null : child.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return currentId == null ? null : getActivity(currentId);
	}

	@Implementation
	protected void dispatchCreate(Bundle state) {
	}

	@Implementation
	protected Bundle saveInstanceState() {
		return null;
	}

	@Implementation
	protected void dispatchResume() {
		groupResumed = true;
		if (currentId != null)
			moveTo(currentId, RESUMED);
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		groupResumed = false;
		if (currentId != null)
			moveTo(currentId, PAUSED);
	}

	@Implementation
	protected void dispatchStop() {
		for (String id : children.keySet())
			moveTo(id, STOPPED);
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (String id : new ArrayList<String>(children.keySet()))
			destroyActivity(id, finishing);
	}
}
