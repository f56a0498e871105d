/*
 * Creates three 40x30 single-colour JPEGs in DCIM/Camera with modification times a minute apart,
 * presses the home screen's gallery button, and starts AlbumsGallery from the exact intent that
 * press produced. That intent is kept in galleryIntent for tests that build a second gallery.
 * Tests check the grid's order and thumbnails, what a tap starts, each action of the long-press
 * menu, and that the grid comes back after a stop before setup and after a state save. The helpers
 * idle the main looper before reading the grid, so work the gallery posts has run first.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.widget.GridView;
import android.widget.ImageView;

import com.beautycamera.facebeauty.pridatia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** The gallery as opened from the home screen's "My gallery" button, over three photos in DCIM/Camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
	static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
	Application app;
	File[] photos = new File[3]; // oldest first
	Intent galleryIntent;
	ActivityController<AlbumsGallery> controller;
	AlbumsGallery gallery;

	@Before
	public void openGallery() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		// Alphabetical order (a, b, c) differs from age order (b, c, a), so the newest-first
		// checks cannot pass by sorting on name.
		String[] names = {"b.jpg", "c.jpg", "a.jpg"};
		for (int i = 0; i < 3; i++) {
			photos[i] = new File(dir, names[i]);
			Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			// COLORS[i] is painted into photos[i], so a thumbnail's colour identifies its file.
			bm.eraseColor(COLORS[i]);
			try (FileOutputStream out = new FileOutputStream(photos[i])) {
				bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
			}
			// Each file is one minute newer than the one before, which makes photos[2], a.jpg, the
			// newest and the expected first grid cell.
			photos[i].setLastModified(1_700_000_000_000L + i * 60_000L);
		}
		Activity home = Robolectric.buildActivity(AppMain.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		home.findViewById(R.id.vMyGallery).performClick();
		// The gallery is opened from the recorded intent rather than a hand-built one, so the
		// tests cover what the home button sends.
		galleryIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(AlbumsGallery.class.getName(), galleryIntent.getComponent().getClassName());
		controller = Robolectric.buildActivity(AlbumsGallery.class, galleryIntent).setup();
		gallery = controller.get();
		// Advances the main looper 500 ms so work the gallery schedules within that span runs
		// before each test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	GridView grid() {
		shadowOf(Looper.getMainLooper()).idle();
		return gallery.findViewById(R.id.gridAlbum);
	}

	String pathAt(int pos) {
		// Each adapter item is a PhotoItem whose path the tests compare with the file's absolute
		// path.
		return ((PhotoItem) grid().getAdapter().getItem(pos)).path;
	}

	Dialog longPress(int pos) {
		GridView grid = grid();
		// The listener is called directly with pos as both position and row id; the menu it opens
		// is taken as the latest dialog.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(pos), pos, pos);
		return ShadowDialog.getLatestDialog();
	}

	void click(Dialog menu, int id) {
		menu.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gridListsImagesNewestFirstWithTheirThumbnails() throws Exception {
		GridView grid = grid();
		assertEquals(3, grid.getAdapter().getCount());
		for (int pos = 0; pos < 3; pos++) {
			// Position pos must hold photos[2 - pos]: position 0 is a.jpg, the newest.
			assertEquals(photos[2 - pos].getAbsolutePath(), pathAt(pos));
			ImageView thumb = grid.getChildAt(pos).findViewById(R.id.imageView);
			// The placeholder is a bitmap too, so the wait runs until the photo's colour shows.
			int px = 0;
			boolean photoShown = false;
			// Up to 500 rounds of 20 ms, about 10 s; the per-channel tolerance of 40 allows for
			// JPEG compression of the solid colour.
			for (int i = 0; i < 500 && !photoShown; i++) {
				if (thumb.getDrawable() instanceof BitmapDrawable) {
					Bitmap bm = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
					px = bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
					photoShown = Math.abs(Color.red(px) - Color.red(COLORS[2 - pos])) < 40
							&& Math.abs(Color.green(px) - Color.green(COLORS[2 - pos])) < 40
							&& Math.abs(Color.blue(px) - Color.blue(COLORS[2 - pos])) < 40;
				}
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(Integer.toHexString(px), photoShown);
		}
	}

	@Test
	public void tapOpensTheEditorWithThePhoto() {
		GridView grid = grid();
		// Position 1 is c.jpg, photos[1].
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent editor = shadowOf(gallery).getNextStartedActivity();
		assertEquals(BeautyEditor.class.getName(), editor.getComponent().getClassName());
		assertEquals("EXTERNAL", editor.getStringExtra("Mode"));
		assertEquals(photos[1].getAbsolutePath(), editor.getStringExtra("PhotoFile"));
	}

	@Test
	public void deleteRemovesTheFileRescansAndRefreshesTheGrid() {
		// Position 0 is photos[2]; deleting it must remove the file, pass its path to the media
		// scanner and show a toast.
		click(longPress(0), R.id.vDelete);
		assertFalse(photos[2].exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photos[2].getAbsolutePath()));
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(2, grid().getAdapter().getCount());
		// Both the adapter count and the grid's child views must drop to 2, and the two left keep
		// newest-first order.
		assertEquals(2, grid().getChildCount());
		assertEquals(photos[1].getAbsolutePath(), pathAt(0));
		assertEquals(photos[0].getAbsolutePath(), pathAt(1));
	}

	@Test
	public void editOpensTheEditorAndClosesTheMenu() {
		// Position 2 is the oldest photo, photos[0].
		Dialog menu = longPress(2);
		click(menu, R.id.vEdit);
		assertFalse(menu.isShowing());
		Intent editor = shadowOf(gallery).getNextStartedActivity();
		assertEquals(BeautyEditor.class.getName(), editor.getComponent().getClassName());
		assertEquals("EXTERNAL", editor.getStringExtra("Mode"));
		assertEquals(photos[0].getAbsolutePath(), editor.getStringExtra("PhotoFile"));
	}

	@Test
	public void instagramSaysNotInstalledOrSendsTheMediaUri() {
		// While no Instagram package is known, the action must toast and start nothing.
		click(longPress(1), R.id.vInsta);
		assertEquals("Instagram not found! Please check and install it.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(gallery).getNextStartedActivity());

		ComponentName insta = new ComponentName("com.instagram.android", "com.instagram.android.Main");
		// An activity with a MAIN and LAUNCHER filter is registered under the Instagram package
		// name for the second attempt.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(insta);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(insta, launcher);
		click(longPress(1), R.id.vInsta);
		Intent send = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.instagram.android", send.getPackage());
		// The stream URI is resolved back through the provider registered as "media"; its _data
		// column must be the photo's path.
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		try (Cursor c = app.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(photos[1].getAbsolutePath(), c.getString(0));
		}
	}

	@Test
	public void moreSendsTheFileProviderUriThroughAChooser() throws Exception {
		click(longPress(0), R.id.vMore);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The SEND intent travels inside the chooser as EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The FileProvider URI maps the external storage root to the "external" segment, followed
		// by the file's path under it.
		assertEquals("content://com.beautycamera.facebeauty.pridatia.fileProvider/external/DCIM/Camera/a.jpg",
				uri.toString());
		// Reading the URI through the content resolver must yield as many bytes as the file holds.
		assertEquals(photos[2].length(), app.getContentResolver().openInputStream(uri).readAllBytes().length);
	}

	@Test
	public void closeClosesTheMenuOnly() {
		Dialog menu = longPress(0);
		assertTrue(menu.isShowing());
		click(menu, R.id.btClose);
		assertFalse(menu.isShowing());
		// Close must only dismiss: nothing started, the grid still at three, the file still
		// present.
		assertNull(shadowOf(gallery).getNextStartedActivity());
		assertEquals(3, grid().getAdapter().getCount());
		assertTrue(photos[2].exists());
	}

	// Sent to the background within the 500 ms before its grid is set up, the gallery shows it on return.
	@Test
	public void gridComesUpWhenTheGalleryWasLeftBeforeItsSetup() {
		// A second gallery is paused and stopped right after setup; 600 ms of looper time then
		// pass while it is stopped, and restart and resume must still bring up all three photos.
		ActivityController<AlbumsGallery> left = Robolectric.buildActivity(AlbumsGallery.class, galleryIntent).setup();
		left.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		left.restart().resume();
		gallery = left.get();
		assertEquals(3, grid().getAdapter().getCount());
	}

	@Test
	public void gridSurvivesTheActivitySavingItsState() {
		Bundle saved = new Bundle();
		controller.pause().stop().saveInstanceState(saved);
		// The bundle goes through a Parcel as it would when the process is rebuilt, so only
		// contents that survive parcelling reach the new activity.
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
		// Without the test's class loader, the restored bundle cannot unparcel app classes it may
		// hold.
		restored.setClassLoader(getClass().getClassLoader());
		// The first gallery is destroyed before a fresh one is set up from the restored bundle.
		controller.destroy();
		gallery = Robolectric.buildActivity(AlbumsGallery.class, galleryIntent).setup(restored).get();
		assertEquals(3, grid().getAdapter().getCount());
		assertEquals(photos[2].getAbsolutePath(), pathAt(0));
	}
}
