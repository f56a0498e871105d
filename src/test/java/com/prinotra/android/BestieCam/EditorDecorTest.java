/*
 * Tests the editor's Decor tools and its save screen through Robolectric, on a plain grey photo or
 * a portrait that is written to disk and opened the way the gallery does. Each test opens the
 * editor, drives tools through clicks and single- or multi-pointer touches sent to the activity,
 * then saves with the top bar and reads back the PNG. Stickers and frames are located in the saved
 * file by colour, using find and assertColour. The ed field set by open is shared by every helper,
 * and startApp points AppMain.cameraDir at a folder inside the test's storage so the save checks
 * can list it. Waiting advances the main looper's virtual clock in 50 ms steps with short real
 * sleeps, so work on other threads can finish.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beautycamera.facebeauty.pridatia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.beauty.StickerBox;
import app.media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** The editor's Decor bar and its save screen, opened as the gallery opens it, on a photo made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorDecorTest {
	/**
	 * Mid grey, far enough from the sticker and frame colours to stay outside find's match
	 * distance of 40.
	 */
	static final int GREY = 0xFF808080;
	Application app;
	BeautyEditor ed;

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		Robolectric.buildActivity(AppMain.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		// AppMain sets cameraDir once per sandbox, to the public DCIM folder, which Robolectric puts
		// outside each test's external storage root; on a device it is <root>/DCIM.
		AppMain.cameraDir = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
		// The save tests write into this folder and list it, so it must exist.
		new File(AppMain.cameraDir).mkdirs();
	}

	/** Opens the editor as AlbumFragment does (Mode=EXTERNAL, PhotoFile) on a photo file. */
	void open(Bitmap photo) throws Exception {
		// The same input path on every call, so a second open in one test overwrites the first
		// input.
		File file = new File(Environment.getExternalStorageDirectory(), "Pictures/in.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(app, BeautyEditor.class).putExtra("Mode", "EXTERNAL")
				.putExtra("PhotoFile", file.getAbsolutePath());
		ed = Robolectric.buildActivity(BeautyEditor.class, intent).setup().get();
		// A non-empty photo rect means the view has been laid out and the bitmap fitted into it,
		// not just decoded.
		waitFor(() -> ed.previewView != null && ed.previewView.bitmap != null && !ed.previewView.getPhotoRect().isEmpty());
	}

	Bitmap plain(int w, int h) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(GREY);
		return bm;
	}

	/** Runs the main looper and the background tasks until cond holds, then a little longer. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Up to 1000 rounds of 50 ms virtual time and a 10 ms real sleep, about 50 s of virtual
		// time; settle then lets follow-up posts run.
		for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue(cond.getAsBoolean());
		settle();
	}

	static void settle() throws InterruptedException {
		// Eight rounds give 400 ms of virtual time for animations and posted work that follow a
		// click.
		for (int i = 0; i < 8; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	void click(int id) throws InterruptedException {
		ed.findViewById(id).performClick();
		settle();
	}

	/** Opens a Decor tool from the main bar and waits for its item strip. */
	void openDecor(int id) throws InterruptedException {
		click(R.id.vMbDecor);
		click(id);
		// The strip fills in after the tool opens, so a child must exist before item can tap it.
		waitFor(() -> ed.itemsBox.getChildCount() > 0);
	}

	void item(int i) throws InterruptedException {
		ed.itemsBox.getChildAt(i).performClick();
		settle();
	}

	void sticker(int pos) throws InterruptedException {
		// The grid's adapter fills asynchronously; the wait keeps performItemClick from landing on
		// a position that does not exist yet.
		waitFor(() -> ed.quickGrid.getAdapter().getCount() > pos);
		ed.quickGrid.performItemClick(null, pos, pos);
		settle();
	}

	/** A touch on the activity; xy holds one window point per pointer. */
	void touch(int action, float... xy) {
		// xy holds x, y pairs, so e.g. four values make two pointers; pointer ids run 0..n−1 and
		// equal their index.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		int[] loc = new int[2];
		// xy is given in view coordinates, and the preview's window offset is added because the
		// activity takes window points.
		ed.previewView.getLocationInWindow(loc);
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i] + loc[0];
			coords[i].y = xy[2 * i + 1] + loc[1];
		}
		long t = SystemClock.uptimeMillis();
		// Meta and button state are 0 and x and y precision are 1, with a single pointer count and
		// property array shared by every action.
		ed.onTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Saves with the top bar's Save button and returns the saved PNG. */
	Bitmap save() throws InterruptedException {
		click(R.id.btSave);
		waitFor(() -> ed.saveLayout.getVisibility() == View.VISIBLE);
		// savedPath is read while the save screen is up; btSvBack then returns to the editor so
		// the test can keep editing.
		Bitmap saved = BitmapFactory.decodeFile(ed.savedPath);
		click(R.id.btSvBack);
		return saved;
	}

	/** Bounds of the pixels near colour c. */
	static Rect find(Bitmap bm, int c) {
		Rect r = new Rect();
		int w = bm.getWidth();
		int[] px = new int[w * bm.getHeight()];
		bm.getPixels(px, 0, w, 0, 0, w, bm.getHeight());
		for (int y = 0; y < bm.getHeight(); y++)
			for (int x = 0; x < w; x++) {
				int p = px[y * w + x];
				// A pixel matches when the summed red, green and blue differences are under 40,
				// e.g. (30, 150, 240) against 0xFF2196F3 differs by 6.
				if (Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c))
						+ Math.abs(Color.blue(p) - Color.blue(c)) < 40)
					r.union(new Rect(x, y, x + 1, y + 1));
			}
		return r;
	}

	/** The view point at the centre of the (only) sticker's box. */
	float[] centre() {
		// Reads the first sticker's crop rect, which the tests feed to touch as view coordinates.
		RectF r = ed.previewView.stickerManager.stickers.get(0).getCropRect();
		return new float[] {r.centerX(), r.centerY()};
	}

	void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		// Two MOVE steps, to the midpoint and to the end, before UP at the end.
		touch(MotionEvent.ACTION_MOVE, x1, y1);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	/** A view point in photo pixels. */
	float[] toPhoto(float x, float y) {
		Matrix inv = new Matrix();
		// Inverting the photo matrix maps a view point back to a bitmap pixel.
		ed.previewView.getPhotoMatrix().invert(inv);
		float[] p = {x, y};
		inv.mapPoints(p);
		return p;
	}

	@Test
	public void stickersFromEachGroupArePlacedMovedPinchedRotatedAndDeleted() throws Exception {
		open(plain(320, 270));
		openDecor(R.id.vDcSticker);
		// Four sticker groups; titles and path prefixes below follow the strip order.
		assertEquals(4, ed.itemsBox.getChildCount());
		String[] groups = {"sticker_lovely/", "sticker_emoji/", "sticker_funny/", "sticker_hdress/"};
		String[] titles = {"Lovely stickers", "Emoji stickers", "Funny stickers", "Head-dress stickers"};
		// Walking from the last group down makes every tap change the list, so each wait sees that
		// group's own names.
		for (int g = 3; g >= 0; g--) {
			item(g);
			String prefix = groups[g];
			waitFor(() -> ed.stickerNames.size() >= 2 && ed.stickerNames.get(0).startsWith(prefix));
			assertEquals(titles[g], ed.quickTitleButton.getText().toString());
		}
		// The tab button hides the sticker grid and the title button shows it again.
		click(R.id.btQckTab);
		assertEquals(View.GONE, ed.quickGrid.getVisibility());
		click(R.id.btQckTitle);
		assertEquals(View.VISIBLE, ed.quickGrid.getVisibility());

		item(1);
		sticker(1); // Wink: a blue disc
		StickerBox wink = ed.previewView.stickerManager.stickers.get(0);
		wink.setBitmap(wink.bitmap, true); // re-centred on its own picture, which it keeps
		assertFalse(wink.bitmap.isRecycled());
		float cx = ed.previewView.getWidth() / 2f, cy = ed.previewView.getHeight() / 2f;
		float[] c = centre();
		// Moves the sticker from its box centre to the view centre.
		drag(c[0], c[1], cx, cy);
		// View pixels per photo pixel, used to turn view moves into photo distances.
		float scale = ed.previewView.getPhotoRect().width() / ed.previewView.bitmap.getWidth();
		Rect blue = find(save(), 0xFF2196F3);
		float[] at = toPhoto(cx, cy);
		assertEquals(at[0], blue.exactCenterX(), 3);
		assertEquals(at[1], blue.exactCenterY(), 3);
		drag(cx, cy, cx - 20, cy + 15);
		Rect moved = find(save(), 0xFF2196F3);
		// A view move of (−20, 15) shifts the saved sticker by (−20/scale, 15/scale), e.g. (−10,
		// 7.5) at scale 2.
		assertEquals(-20 / scale, moved.exactCenterX() - blue.exactCenterX(), 2);
		assertEquals(15 / scale, moved.exactCenterY() - blue.exactCenterY(), 2);

		// Pinch: two fingers spread from 40 to 60 px apart make the box 40 px wider and taller.
		touch(MotionEvent.ACTION_DOWN, cx - 20, cy);
		// ACTION_POINTER_DOWN with index 1 in the pointer-index bits brings in the second finger
		// while the first stays down.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cy, cx + 20, cy);
		touch(MotionEvent.ACTION_MOVE, cx - 30, cy, cx + 30, cy);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 30, cy, cx + 30, cy);
		touch(MotionEvent.ACTION_UP, cx - 30, cy);
		Rect pinched = find(save(), 0xFF2196F3);
		// The saved width must grow by the expected ratio within 4 px while the centre stays
		// within 2 px.
		assertEquals(moved.width() * (1 + 40f / 128), pinched.width(), 4);
		assertEquals(moved.exactCenterX(), pinched.exactCenterX(), 2);

		// The delete handle is the box's top-left corner.
		RectF box = ed.previewView.stickerManager.stickers.get(0).getCropRect();
		// A tap on the top-left corner removes the sticker, so the next save has no blue.
		touch(MotionEvent.ACTION_DOWN, box.left, box.top);
		touch(MotionEvent.ACTION_UP, box.left, box.top);
		assertTrue(find(save(), 0xFF2196F3).isEmpty());

		// Rotate with the bottom-right handle: a quarter turn makes the wide ribbon tall.
		item(3);
		sticker(2);
		c = centre();
		drag(c[0], c[1], cx, cy);
		box = ed.previewView.stickerManager.stickers.get(0).getCropRect();
		Rect flat = find(save(), 0xFFFF9800);
		assertTrue(flat.toString(), flat.width() > 1.6 * flat.height());
		// Drags the bottom-right handle to its point turned a quarter around the centre: an offset
		// (dx, dy) goes to (−dy, dx), e.g. (60, 20) to (−20, 60).
		drag(box.right, box.bottom, cx - (box.bottom - cy), cy + (box.right - cx));
		Rect turned = find(save(), 0xFFFF9800);
		assertTrue(turned.toString(), turned.height() > 1.6 * turned.width());
	}

	static void assertColour(int expected, int actual) {
		// Each channel may be off by up to 7, which allows for rounding in blending and encoding.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(actual) - Color.red(expected)) < 8
				&& Math.abs(Color.green(actual) - Color.green(expected)) < 8 && Math.abs(Color.blue(actual) - Color.blue(expected)) < 8);
	}

	@Test
	public void facyPutsEarsAndNoseOnTheFaceAndEyesInIt() throws Exception {
		Bitmap photo = BitmapFactory.decodeFile("target/test-data/astronaut.png");
		// The portrait holds neither test colour, so anything found after a save comes from the
		// stickers.
		assertTrue(find(photo, 0xFF2196F3).isEmpty() && find(photo, 0xFF4CAF50).isEmpty());
		open(photo);
		waitFor(() -> ed.previewView.faceCount == 1);
		float[] f = ed.previewView.faceBounds;
		float fw = f[2] - f[0], fh = f[3] - f[1];
		openDecor(R.id.vDcFacy);
		// The Facy tool lists exactly two sets.
		assertEquals(List.of("facy_set_ics/A02.png", "facy_set_ics/B01.png"), ed.stickerNames);
		assertEquals("Facy deco", ed.quickTitleButton.getText().toString());
		sticker(0); // A02: blue ears over the head, blue nose on the face
		Rect blue = find(save(), 0xFF2196F3);
		// The ears-and-nose set must be centred on the face, reach a quarter face height above its
		// top and half a height below it, and be wider than the face.
		assertEquals((f[0] + f[2]) / 2, blue.exactCenterX(), 4);
		assertTrue(blue.toString(), blue.top < f[1] - fh / 4 && blue.bottom > f[1] + fh / 2 && blue.width() > fw);

		item(1);
		// The second strip item switches to the eyes list, whose first name is checked to know it
		// has loaded.
		waitFor(() -> ed.stickerNames.get(0).equals("facy_eyes/E01.png"));
		assertEquals("Eyes deco", ed.quickTitleButton.getText().toString());
		sticker(1); // E02: a green disc over the eyes
		Rect green = find(save(), 0xFF4CAF50);
		assertEquals((f[0] + f[2]) / 2, green.exactCenterX(), 4);
		// The eyes sticker must lie inside the face vertically, extending at most a quarter height
		// below its bottom, and be at least half as wide as the face.
		assertTrue(green.toString(), green.top > f[1] && green.bottom < f[3] + fh / 4 && green.width() > fw / 2);
	}

	@Test
	public void framesAndFlareAreDrawnIntoTheSavedPhoto() throws Exception {
		open(plain(320, 270));
		openDecor(R.id.vDcFrame);
		// Three frame items; item 0 is "None", item 1 has a blue border and item 2 a green one.
		assertEquals(3, ed.itemsBox.getChildCount());
		item(1);
		Bitmap framed = save();
		// A frame colours the corner at (2, 2) and leaves the centre grey.
		assertColour(0xFF2196F3, framed.getPixel(2, 2));
		assertColour(GREY, framed.getPixel(160, 135));
		item(0); // "None"
		assertColour(GREY, save().getPixel(2, 2));
		item(2);
		// Done keeps the green frame, so it is still there under the flare below.
		click(R.id.btEtDone);
		framed = save();
		assertColour(0xFF4CAF50, framed.getPixel(2, 2));
		assertColour(GREY, framed.getPixel(160, 135));

		openDecor(R.id.vDcFlare);
		item(0); // Sun: a pink disc, at the slider's 50 %
		int half = save().getPixel(160, 135);
		// At 50 % the pink disc is half blended with grey: ((233 + 128)/2, (30 + 128)/2, (99 +
		// 128)/2) = (180, 79, 113).
		assertColour(Color.rgb((233 + 128) / 2, (30 + 128) / 2, (99 + 128) / 2), half);
		SeekBar slider = ed.findViewById(R.id.sbMiVal);
		slider.setProgress(100);
		// setProgress alone is not relied on; the stop-tracking call is made directly, as a finger
		// lifting off the bar would.
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		Bitmap full = save();
		assertColour(0xFFE91E63, full.getPixel(160, 135));
		assertColour(0xFF4CAF50, full.getPixel(2, 2));
	}

	@Test
	public void saveWritesAPngInTheCameraFolderThatIsSharedAndEditedAgain() throws Exception {
		open(plain(320, 270));
		click(R.id.btSave);
		waitFor(() -> ed.saveLayout.getVisibility() == View.VISIBLE);
		File saved = new File(ed.savedPath);
		// The file lands directly in the camera folder, with a name of "Photo_" followed by twelve
		// digits.
		assertEquals(new File(AppMain.cameraDir), saved.getParentFile());
		assertTrue(saved.getName(), saved.getName().matches("Photo_\\d{12}\\.png"));
		assertColour(GREY, BitmapFactory.decodeFile(saved.getPath()).getPixel(160, 135));
		// The saved path is passed to the media scanner and also has a row in the media store.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
		assertEquals(saved.getPath(), mediaPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", saved.getPath()));
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.tvMessage) != null
				&& "Your photo was saved.".equals(((TextView) d.findViewById(R.id.tvMessage)).getText().toString())));

		click(R.id.btSvShmore);
		// Share more opens a chooser whose SEND stream is a FileProvider URI under
		// external/DCIM/Camera, reading the same number of bytes as the file.
		Uri shared = sharedUri(shadowOf(ed).getNextStartedActivity());
		assertEquals("content://com.beautycamera.facebeauty.pridatia.fileProvider/external/DCIM/Camera/" + saved.getName(), shared.toString());
		assertEquals(saved.length(), app.getContentResolver().openInputStream(shared).readAllBytes().length);

		ComponentName insta = new ComponentName("com.instagram.android", "com.instagram.android.Main");
		// Registers a launcher activity for the Instagram package so the app finds it installed
		// and targets it directly.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(insta);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(insta, launcher);
		click(R.id.btSvInsta);
		Intent send = shadowOf(ed).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.instagram.android", send.getPackage());
		// The Instagram SEND carries a media URI whose _data is the saved path.
		assertEquals(saved.getPath(), mediaPath(send.getParcelableExtra(Intent.EXTRA_STREAM), null, null));

		// Edit again: the next save (here through Share) writes a new file.
		click(R.id.btSvBeauty);
		assertEquals(View.GONE, ed.saveLayout.getVisibility());
		// A real pause of more than a second before the next save, which must produce a different
		// path.
		Thread.sleep(1100);
		click(R.id.btShare);
		waitFor(() -> !saved.getPath().equals(ed.savedPath));
		Uri again = sharedUri(shadowOf(ed).getNextStartedActivity());
		assertTrue(again.toString().endsWith("/" + new File(ed.savedPath).getName()));
		// The second save adds a file; the first stays.
		assertTrue(saved.exists() && new File(ed.savedPath).exists());

		click(R.id.btSave);
		// Home on the save screen finishes the editor.
		click(R.id.btSvHome);
		assertTrue(ed.isFinishing());
	}

	@Test
	public void leavingAfterAnEditAsksToSave() throws Exception {
		// Runs twice, answering No and then OK; only the OK round writes a file, so the folder
		// ends up with one.
		for (int answer : new int[] {R.id.btNo, R.id.btOK}) {
			open(plain(320, 270));
			openDecor(R.id.vDcFrame);
			item(1);
			click(R.id.btEtDone);
			click(R.id.vBack);
			Dialog ask = ShadowDialog.getLatestDialog();
			assertEquals("Save change?", ((TextView) ask.findViewById(R.id.tvTitle)).getText().toString());
			// Closing the dialog keeps the editor open; Back asks again.
			ask.findViewById(R.id.btClose).performClick();
			settle();
			assertFalse(ask.isShowing() || ed.isFinishing());
			ed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			settle();
			ShadowDialog.getLatestDialog().findViewById(answer).performClick();
			waitFor(() -> ed.isFinishing());
		}
		File[] files = new File(AppMain.cameraDir).listFiles();
		assertEquals(1, files.length);
		// The single saved file carries the blue frame from item 1.
		assertColour(0xFF2196F3, BitmapFactory.decodeFile(files[0].getPath()).getPixel(2, 2));
		assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
	}

	String mediaPath(Uri uri, String where, String arg) {
		// Queries the _data column, with the where clause and argument both optional; the assert
		// fails when there is no row.
		try (Cursor c = app.getContentResolver().query(uri, new String[] {"_data"}, where, arg == null ? null : new String[] {arg}, null)) {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		}
	}

	static Uri sharedUri(Intent chooser) {
		// Unwraps a chooser to its SEND intent and returns the shared stream URI.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getParcelableExtra(Intent.EXTRA_STREAM);
	}
}
