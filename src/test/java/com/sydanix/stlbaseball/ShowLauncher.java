/*
 * Starts the app's launcher activity under Robolectric with native graphics. If that activity
 * started another one, it shows the second instead. It then prints the window's view tree and
 * saves a PNG of it to the path in the "launch.png" system property. Only one such hop is
 * followed: an activity started by the second one is not shown.
 */
package com.sydanix.stlbaseball;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFTextWidget;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/** Not a test (surefire skips the name): run by {@link Launch}. Prints the window's views and writes a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowLauncher {

	/**
	 * The activity class comes from the package manager's launch intent, so it is the one the
	 * manifest marks as launcher, not a fixed class.
	 */
	@Test
	public void show() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup()) {
			// Runs the work posted during setup, such as starting the map activity, before the
			// started intent is checked.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Activity shown = controller.get();
			// a view with a map restarts in the map activity: show that one, as a device does
			Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				// asSubclass throws ClassCastException if the named class is not an Activity.
				cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				shown = Robolectric.buildActivity(cls, next).setup().get();
				Shadows.shadowOf(Looper.getMainLooper()).idle();
			}
			View root = shown.getWindow().getDecorView();
			System.out.println("Launched " + cls.getName());
			dump(root, "");
			// The bitmap takes the decor view's laid-out size. Android's createBitmap throws
			// IllegalArgumentException if the width or height is zero.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			String png = System.getProperty("launch.png");
			try (OutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + png);
		}
	}

	/**
	 * Prints one line per view in depth-first order, with children indented two spaces deeper.
	 * Each line gives the class name, the position relative to the parent and the size, for
	 * example "TextView [0,63 1080x120]". A hidden view gets GONE or INVISIBLE after that, and a
	 * view with text gets text="…" with newlines written as \n.
	 */
	private static void dump(View v, String indent) {
		StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName()).append(" [")
				.append(v.getLeft()).append(',').append(v.getTop()).append(' ')
				.append(v.getWidth()).append('x').append(v.getHeight()).append(']');
		if (v.getVisibility() != View.VISIBLE) {
			line.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
		}
		// the engine's text views draw their widget's text themselves
		CharSequence text = v instanceof RFWidgetHolder && ((RFWidgetHolder) v).getWidget() instanceof RFTextWidget
				? ((RFTextWidget) ((RFWidgetHolder) v).getWidget()).getText()
				: v instanceof TextView ? ((TextView) v).getText() : null;
		if (text != null) {
			line.append(" text=\"").append(text.toString().replace("\n", "\\n")).append('"');
		}
		System.out.println(line);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
