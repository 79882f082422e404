/*
 * Finds the launch activity through the package manager, so no activity class is named in the
 * code. It then hands that activity to show, which builds it, waits, prints its view tree and
 * draws it. print walks the decor view tree depth first and skips any view that is not VISIBLE,
 * together with all its children. The tap step clicks in the launch activity's grid and passes the
 * intent that click records back through show.
 */
package com.vallavio.fotosyfraseskawaii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: resolves the manifest's launcher activity, starts it, prints the
 * screen's view tree and saves a picture of it as target/screen.png. With -Dtap=N it then taps the Nth thumbnail
 * (from 1) and shows the photo screen the same way, as target/screen-tap.png.
 * Run: mvn -q test -Dtest=StartApp [-Dtap=2]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// The package filter keeps resolution to this app's own launcher entry.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// A null result here, meaning no launcher entry, would make the next line throw
		// NullPointerException.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		Activity activity = show(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch, "screen");
		String tap = System.getProperty("tap");
		if (tap != null) {
			ViewGroup grid = activity.findViewById(R.id.recycler);
			// The property counts from 1, so tap=2 clicks child index 1.
			grid.getChildAt(Integer.parseInt(tap) - 1).performClick();
			// The click only records the intent; show builds the activity that it names.
			Intent next = shadowOf(activity).getNextStartedActivity();
			show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next, "screen-tap");
		}
	}

	private static Activity show(Class<? extends Activity> cls, Intent intent, String name) throws Exception {
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		// 100 rounds of 20 ms, about two seconds, give background decoding time, and each idle
		// runs what it posted to the main looper. Unlike the test's wait, this loop never exits
		// early.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + cls.getSimpleName() + " titled \"" + activity.getTitle() + "\"");
		print(root, "");
		// The picture takes the decor view's laid-out size, so it covers the whole window.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			// PNG is lossless, so the quality value of 100 is ignored for it.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/" + name + ".png");
		return activity;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// Views without an id get no name; getResourceEntryName gives the short name, such as
		// recycler for R.id.recycler.
		if (view.getId() != View.NO_ID) {
			line.append(" @").append(view.getResources().getResourceEntryName(view.getId()));
		}
		line.append(" ").append(view.getWidth()).append("x").append(view.getHeight());
		if (view instanceof TextView) {
			line.append(" \"").append(((TextView) view).getText()).append("\"");
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
			// Prints the centre pixel's colour, masked to RGB, as six hex digits to show which
			// image is on screen; a 200x100 bitmap is sampled at (100, 50).
			line.append(String.format(" bitmap %dx%d #%06X", bitmap.getWidth(), bitmap.getHeight(),
					bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF));
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Each level deeper is indented two more spaces.
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
