package net.lorverio.flight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start: launches the manifest's launcher activity in Robolectric, lets the app's own loops run
 * for 2 s of its clock, prints what the main menu shows and writes the screen to target/screen.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Frames then advance only with the looper clock moved below.
		ShadowChoreographer.setPaused(true);
		// The activity is taken from the manifest's launcher entry. A package without one leaves
		// launch null.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("net.lorverio.flight");
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		for (int ms = 0; ms < 2000; ms += 5) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		}
		View screen = activity.getWindow().getDecorView();
		print(activity.findViewById(android.R.id.content));
		// Real pixels come from the class's NATIVE graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}

	/** Prints each shown view that has an id of the app, with its text where it has one. */
	private static void print(View view) {
		// A hidden view's subtree is skipped as a whole.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// The app's own resource ids carry 0x7f in the top byte, so 0x7f080012 >>> 24 is 0x7f. The
		// check for > 0 excludes NO_ID (-1).
		if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
			String name = view.getResources().getResourceEntryName(view.getId());
			System.out.println(view instanceof TextView ? name + ": " + ((TextView) view).getText() : name);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
