package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The start command (see README): starts the stand-in server, then runs the app under Robolectric
 * as its launcher starts it: the manifest's application, then the manifest's MAIN/LAUNCHER
 * activity. Prints the visible text of the screen and writes a picture of it to target/start.png.
 * Its name keeps it out of surefire's default test includes: it runs only when asked for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
		if (launchers.isEmpty())
			throw new IllegalStateException("the manifest has no MAIN/LAUNCHER activity");
		ActivityInfo info = launchers.get(0).activityInfo;
		intent.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Activity activity = Robolectric.buildActivity(
				app.getClassLoader().loadClass(info.name).asSubclass(Activity.class), intent).setup().get();
		settle();

		System.out.println("Screen " + info.name + ":");
		System.out.print(visibleText(activity));
		File png = picture(activity, "target/start.png");
		System.out.println("Picture: " + png);
	}

	/** Writes a picture of the activity's screen to path (NATIVE graphics mode) and returns the file. */
	public static File picture(Activity activity, String path) throws java.io.IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(path).getAbsoluteFile();
		png.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return png;
	}

	/** The visible text of the activity's screen, a line a view. */
	public static String visibleText(Activity activity) {
		StringBuilder text = new StringBuilder();
		visibleText(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	/** Runs the main looper until it has had nothing to do for half a second (10 s at most). */
	public static void settle() throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		long quiet = System.currentTimeMillis();
		while (System.currentTimeMillis() - quiet < 500 && System.currentTimeMillis() < end) {
			if (!looper.isIdle()) {
				looper.idle();
				quiet = System.currentTimeMillis();
			}
			Thread.sleep(20);
		}
	}

	/** The text of every shown view: a text view's text (or its hint when empty), else its description. */
	private static void visibleText(View view, StringBuilder out) {
		if (!view.isShown())
			return;
		CharSequence s = view.getContentDescription();
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			s = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
		}
		if (s != null && s.toString().trim().length() > 0)
			out.append("  ").append(s.toString().trim()).append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				visibleText(group.getChildAt(i), out);
		}
	}
}
