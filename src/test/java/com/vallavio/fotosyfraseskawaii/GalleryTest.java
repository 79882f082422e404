/*
 * Drives the gallery screen under Robolectric through its grid, its long-press menu and the photo
 * screen it opens. Each test starts from a fresh gallery activity. Long presses go through choose.
 * Files are checked through saved, and bytes or pixels are compared with the shipped assets
 * through asset and decode. The wallpaper tests cover four cases: the permission already granted,
 * the permission asked for and then denied or granted, a rationale dialog shown first, and falling
 * back to the system picker. Sharing is checked by reading the photo back through the content
 * provider.
 */
package com.vallavio.fotosyfraseskawaii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode gives decoded bitmaps real pixels, so sameAs compares image content.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
	/**
	 * The asset folder that holds both the thumb_NN.jpg and photo_NN.jpg files; asset() and the
	 * missing-file URI build on it.
	 */
	private static final String PHOTOS = "Gallery122291/gallery_729515_571259_122291/";
	/**
	 * The permission array passed both to grants and to onRequestPermissionsResult.
	 */
	private static final String[] WRITE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * JUnit makes a new instance for each test method, so every test gets a gallery that is newly
	 * created, started and resumed.
	 */
	private final Gallery122291 gallery = Robolectric.setupActivity(Gallery122291.class);

	// --- Opening the gallery

	@Test
	@Config(qualifiers = "w1000dp-h1800dp-mdpi")
	public void opensGridOfThumbnailsWithItsMenu() throws Exception {
		RecyclerView grid = gallery.findViewById(R.id.recycler);
		// The thumbnails decode off the main thread; each clears its view's tag once it is shown.
		for (int i = 0; i < 500 && grid.getChildAt(4).findViewById(R.id.thumbnail).getTag() != null; i++) {
			// Up to 500 rounds of 20 ms, about ten seconds, let the decoder thread finish. Each
			// idle runs the posted callbacks that set the drawable and clear the tag.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Fotos y Frases Kawaii", gallery.getSupportActionBar().getTitle());
		// Zero means the gallery, unlike the photo screen, offers no Up.
		assertEquals(0, gallery.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// 1000x1800: thumbnails of a third of 1000, rounded up to 4 columns of 250.
		assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
		// Child 4, which the wait above watches, is the last of these five cells.
		assertEquals(5, grid.getChildCount());
		for (int i = 0; i < 5; i++) {
			ImageView thumbnail = grid.getChildAt(i).findViewById(R.id.thumbnail);
			// Each thumbnail is as wide as one span: 1000 / 4 = 250.
			assertEquals(250, thumbnail.getLayoutParams().width);
			// sameAs compares pixels, so cells 0 to 4 must show thumb_01.jpg to thumb_05.jpg in
			// that order.
			assertTrue(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().sameAs(decode("thumb_0" + (i + 1) + ".jpg")));
		}
		// The long-press menu lists wallpaper as item 0 and share as item 1, and choose() relies
		// on that order.
		grid.getChildAt(0).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Foto", shadowOf(menu).getTitle());
		assertEquals("Poner como fondo de pantalla", menu.getListView().getAdapter().getItem(0).toString());
		assertEquals("Compartir", menu.getListView().getAdapter().getItem(1).toString());
	}

	// --- Tapping a photo

	@Test
	public void tapOpensThePhotoAndUpReturns() throws Exception {
		// Positions are zero-based and file numbers one-based, so positions 1 and 3 open
		// photo_02.jpg and photo_04.jpg.
		for (int position : new int[] { 1, 3 }) {
			((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(position).performClick();
			// The tap only records the intent; the photo screen is built from it on the next line.
			Intent tapped = shadowOf(gallery).getNextStartedActivity();
			Gallery122291_Content content = Robolectric.buildActivity(Gallery122291_Content.class, tapped).setup().get();
			Bitmap shown = ((BitmapDrawable) ((ImageView) content.findViewById(R.id.photo)).getDrawable()).getBitmap();
			assertTrue(shown.sameAs(decode("photo_0" + (position + 1) + ".jpg")));
			assertEquals("Fotos y Frases Kawaii", content.getSupportActionBar().getTitle());
			// Up must start the gallery by its class name from the parent array and finish the
			// photo screen.
			shadowOf(content).clickMenuItem(android.R.id.home);
			assertEquals(Gallery122291.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
			assertTrue(content.isFinishing());
		}
	}

	// --- Setting a photo as wallpaper

	@Test
	public void wallpaperSavesACopyAndOpensTheChooser() throws Exception {
		// With the permission already granted, the copy is saved and the chooser opens without a
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
		choose(2, 0);
		// The chooser carries the real intent in EXTRA_INTENT, and its data is a media store
		// content URI for the saved copy.
		Uri uri = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getData();
		assertTrue(uri.toString().startsWith("content://media/external/images/media/"));
		// A second save does not overwrite: photo_03.jpg stays in wallpaper.jpg and photo_01.jpg
		// lands in wallpaper1.jpg.
		choose(0, 0);
		assertNotNull(shadowOf(gallery).getNextStartedActivity());
		assertArrayEquals(asset("photo_03.jpg"), Files.readAllBytes(saved("wallpaper.jpg").toPath()));
		assertArrayEquals(asset("photo_01.jpg"), Files.readAllBytes(saved("wallpaper1.jpg").toPath()));
	}

	@Test
	public void wallpaperWaitsForThePermission() {
		choose(1, 0);
		// Without a grant the gallery asks for the permission with request code 2.
		assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
		shadowOf(gallery).getNextStartedActivity(); // the system's permission dialog
		// A denial saves nothing and starts nothing; the later grant with the same code completes
		// the save and opens the chooser.
		gallery.onRequestPermissionsResult(2, WRITE, new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(saved("wallpaper.jpg").exists());
		assertNull(shadowOf(gallery).getNextStartedActivity());
		gallery.onRequestPermissionsResult(2, WRITE, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(saved("wallpaper.jpg").exists());
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(gallery).getNextStartedActivity().getAction());
	}

	@Test
	public void wallpaperExplainsAfterADecline() {
		// When a rationale is due, a dialog comes first and the request waits for its positive
		// button.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE[0], true);
		choose(1, 0);
		assertNull(shadowOf(gallery).getLastRequestedPermission());
		android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the work behind the click run before the request is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
	}

	@Test
	public void wallpaperFallsBackToThePickerWithoutAChooser() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
		// checkActivities(true) makes starting an intent that nothing resolves throw. The picker
		// registered below is what handles ACTION_SET_WALLPAPER.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName picker = new ComponentName("com.android.wallpaper", "Picker");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, filter);
		choose(1, 0);
		assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(gallery).getNextStartedActivity().getAction());
	}

	// --- Sharing a photo

	@Test
	public void shareStreamsTheFullPhoto() throws Exception {
		// Positions 1 and 4 share photo_02.jpg and photo_05.jpg.
		for (int position : new int[] { 1, 4 }) {
			choose(position, 1);
			Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
			// The stream is read through FileAssetProvider, so its bytes must match the full photo
			// asset, not the thumbnail.
			try (InputStream in = gallery.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
				assertArrayEquals(asset("photo_0" + (position + 1) + ".jpg"), in.readAllBytes());
			}
		}
		// A URI that names no asset must fail on open with FileNotFoundException.
		Uri missing = Uri.parse("content://com.vallavio.fotosyfraseskawaii.provider.FileAssetProvider/" + PHOTOS + "none.jpg");
		assertThrows(FileNotFoundException.class, () -> gallery.getContentResolver().openInputStream(missing));
	}

	/** Long-presses the thumbnail at the position and picks the menu's item. */
	private void choose(int position, int item) {
		((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(position).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
	}

	/**
	 * The wallpaper copies are expected in a folder named after the app inside the public Pictures
	 * directory.
	 */
	private static File saved(String name) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Fotos y Frases Kawaii/" + name);
	}

	private static byte[] asset(String name) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(PHOTOS + name)) {
			return in.readAllBytes();
		}
	}

	/**
	 * Decodes an asset the same way, so it can be compared with the bitmaps on screen.
	 */
	private static Bitmap decode(String name) throws Exception {
		byte[] bytes = asset(name);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
