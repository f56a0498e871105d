/*
 * Drives the photo editor through Robolectric on a 512-pixel portrait copied into the camera
 * folder, and checks its opening and its Beauty tools by comparing whole pixel arrays. launchApp
 * prepares permissions, an offline network, the media provider and the photo. open then starts the
 * editor and caches its preview view in the fields that every helper reads, so any helper that
 * touches editor or view needs open to have run first. Tools are driven by button clicks, slider
 * drags and touches that map bitmap points to window points through the photo matrix. Results are
 * read back from the shown bitmap and from the editor's native layers.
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
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beautycamera.facebeauty.pridatia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.beauty.FilterAdapter;
import app.beauty.PhotoView;
import app.media.MediaProvider;
import app.util.AppUtils;
import app.util.RawResourceReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The editor's opening and its Beauty bar on the astronaut's portrait, as the gallery opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorBeautyTest {
	/**
	 * Set once per test by launchApp; photo is the copied portrait that the gallery-style intent
	 * points at.
	 */
	Application app;
	File photo;
	/**
	 * Replaced on each open call, so a test that opens twice only sees the last editor and its
	 * view.
	 */
	BeautyEditor editor;
	PhotoView view;

	@Before
	public void launchApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Grants storage and camera permissions up front, so the app's permission checks find them
		// granted and no prompt appears.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		// A null active network makes the device look offline to anything that asks the
		// ConnectivityManager.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background work runs at once
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		photo = new File(dir, "astronaut.png");
		// The tests expect the editor's pixels to equal this file's decoded pixels exactly, so it
		// is copied byte for byte rather than re-encoded.
		Files.copy(new File("target/test-data/astronaut.png").toPath(), photo.toPath());
		// Launches AppMain with the package's launch intent, as the home screen would; idle then
		// runs what it posted to the main looper.
		Robolectric.buildActivity(AppMain.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		idle();
	}

	/**
	 * Runs only the main-looper tasks already due; delayed posts stay queued until the clock is
	 * advanced.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 500 times with a 20 ms real sleep and an idle in between, which is roughly 10 s
	 * of wall time, so results posted from other threads can land; the final assert fails the test
	 * if the condition never became true.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Starts the editor as the gallery's "Edit" does and lets its views and loader run. */
	BeautyEditor open(Intent intent) {
		editor = Robolectric.buildActivity(BeautyEditor.class, intent).setup().get();
		// Advances the paused clock by 600 ms so delayed posts made during setup also run; idle
		// alone would leave them queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		view = editor.previewView;
		return editor;
	}

	void openGallery() throws Exception {
		// The "Mode" and "PhotoFile" extras are what the gallery's Edit sends; the editor loads
		// that path.
		open(new Intent(app, BeautyEditor.class).putExtra("Mode", "EXTERNAL").putExtra("PhotoFile", photo.getPath()));
		// A detected face is used as the sign that loading and detection have both finished.
		waitFor(() -> view.faceCount > 0);
	}

	int[] pixels(Bitmap bm) {
		// Row-major ARGB ints indexed y * width + x; the stride passed to getPixels is the width,
		// so rows are packed with no gaps.
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		return px;
	}

	int[] shown() {
		return pixels(view.bitmap);
	}

	int[] layer(int n) {
		// The copy is mutable ARGB_8888 so getNativeLayer can write layer n into it and leave the
		// view's own bitmap as it is; the tests expect layer 0 to equal the loaded photo and layer
		// 1 to hold a kept edit.
		Bitmap bm = view.bitmap.copy(Bitmap.Config.ARGB_8888, true);
		BeautyEditor.getNativeLayer(bm, n);
		return pixels(bm);
	}

	/** Mean luma (0) or its variance (1) over the middle of the face. */
	double[] faceStats() {
		// faceBounds is read as left, top, right, bottom; x0..x1 is the middle half of its width,
		// e.g. left 100 and right 300 give x from 150 to 250.
		float[] f = view.faceBounds;
		int w = view.bitmap.getWidth(), x0 = (int) (f[0] * .75 + f[2] * .25), x1 = (int) (f[0] * .25 + f[2] * .75);
		int[] px = shown();
		double sum = 0, sq = 0;
		int n = 0;
		// Rows run from halfway down the face to 80 % of its height, e.g. top 50 and bottom 250
		// give y from 150 to 210, below the eyes.
		for (int y = (int) (f[1] * .5 + f[3] * .5); y < (int) (f[1] * .2 + f[3] * .8); y++)
			for (int x = x0; x < x1; x++, n++) {
				int p = px[y * w + x];
				// Luma with weights .3, .59 and .11 on red, green and blue, taken from the packed
				// ARGB int.
				double l = .3 * (p >> 16 & 255) + .59 * (p >> 8 & 255) + .11 * (p & 255);
				sum += l;
				sq += l * l;
			}
		// The variance is E[l²] − mean², which drops as skin is smoothed; an empty region makes n
		// zero and both values NaN.
		return new double[] {sum / n, sq / n - (sum / n) * (sum / n)};
	}

	/**
	 * Counts the pixels that differ in the half-open box [x0, x1) × [y0, y1); both arrays must
	 * share the row width w.
	 */
	static int changed(int[] a, int[] b, int w, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (a[y * w + x] != b[y * w + x]) n++;
		return n;
	}

	void click(int id) {
		// performClick runs the listener at once, and idle then runs anything that listener
		// posted.
		editor.findViewById(id).performClick();
		idle();
	}

	/** A touch on the photo at bitmap point (bx, by), in window coordinates as the activity gets it. */
	void touch(int action, float bx, float by) {
		float[] p = {bx, by};
		// Maps the bitmap point into view coordinates through the same matrix that draws the
		// photo.
		view.getPhotoMatrix().mapPoints(p);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// Adds the view's window offset because the activity's onTouchEvent works in window
		// coordinates; e.g. with scale 2, translate (0, 40) and the view at window (0, 100),
		// bitmap (200, 110) becomes (400, 360).
		MotionEvent e = MotionEvent.obtain(t, t, action, p[0] + at[0], p[1] + at[1], 0);
		// Delivered to the activity rather than to the view, which is where the editor takes its
		// touches.
		editor.onTouchEvent(e);
		e.recycle();
		idle();
	}

	void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		// A single MOVE at the midpoint sits between DOWN and UP.
		touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	/** Drags a slider's thumb to value / max along its track, as a finger does. */
	void slide(View bar, int value, boolean vertical) {
		// A horizontal track excludes its padding, while a vertical one uses the full height.
		int len = vertical ? bar.getHeight() : bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		// Vertical bars have their maximum at the top, so the position is len × (1 − value/100);
		// horizontally, e.g. width 300 with 20 px padding on each side gives len 260, and value 80
		// lands at 20 + 208 = 228.
		float pos = vertical ? len * (1 - value / 100f) : bar.getPaddingLeft() + len * value / 100f;
		long t = SystemClock.uptimeMillis();
		// DOWN, MOVE and UP all sit at the same point and time, which is enough for the bar to
		// jump to and keep that value.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			MotionEvent e = vertical ? MotionEvent.obtain(t, t, action, bar.getWidth() / 2f, pos, 0)
					: MotionEvent.obtain(t, t, action, pos, bar.getHeight() / 2f, 0);
			bar.dispatchTouchEvent(e);
			e.recycle();
		}
		idle();
	}

	@Test
	public void galleryOpensThePhotoIntoTheNativeLayersAndFindsTheFace() throws Exception {
		openGallery();
		Bitmap file = BitmapFactory.decodeFile(photo.getPath());
		// The 512-wide portrait is shown at full size, so no resampling changes its pixels.
		assertEquals(512, view.bitmap.getWidth());
		assertEquals(0, changed(pixels(file), shown(), 512, 0, 0, 512, 512));
		assertEquals(0, changed(pixels(file), layer(0), 512, 0, 0, 512, 512));
		assertTrue(editor.findViewById(R.id.vBeautyBar).getVisibility() == View.VISIBLE);
		float[] f = view.faceBounds;
		float cx = (f[0] + f[2]) / 2, cy = (f[1] + f[3]) / 2;
		// The centre of the detected face must fall where the portrait's face sits; the message
		// shows the centre when it does not.
		assertTrue(cx + "," + cy, cx > 170 && cx < 240 && cy > 80 && cy < 150);
	}

	@Test
	public void imageSentToTheAppOpensInTheEditor() throws Exception {
		ContentValues row = new ContentValues();
		// The row's DATA path lets the content URI below resolve back to the photo file.
		row.put(MediaStore.Images.Media.DATA, photo.getPath());
		Uri content = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		int[] file = pixels(BitmapFactory.decodeFile(photo.getPath()));
		// Both a VIEW with a media content URI and an EDIT with a file URI must reach the editor
		// with the same pixels.
		for (Object[] sent : new Object[][] {{Intent.ACTION_VIEW, content}, {Intent.ACTION_EDIT, Uri.fromFile(photo)}}) {
			Intent send = new Intent((String) sent[0]).setDataAndType((Uri) sent[1], "image/png");
			Activity main = Robolectric.buildActivity(AppMain.class, send).setup().get();
			idle();
			// AppMain does not show the image itself; it starts the editor, which is the next
			// activity recorded by its shadow.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(BeautyEditor.class.getName(), started.getComponent().getClassName());
			open(started);
			waitFor(() -> view.bitmap != null && view.faceCount > 0);
			assertEquals(0, changed(file, shown(), 512, 0, 0, 512, 512));
			assertEquals(0, changed(file, layer(0), 512, 0, 0, 512, 512));
		}
		// An image whose row the media store doesn't hold: the editor says so.
		Uri gone = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99999");
		// Row 99999 was never inserted, so the URI resolves to nothing and the editor reports it
		// with a toast.
		open(new Intent(app, BeautyEditor.class).putExtra("Mode", "EXTERNAL").setData(gone));
		assertEquals("Error occurred!", ShadowToast.getTextOfLatestToast());
		// The editor's list of the camera's photos, when the folder isn't there, is empty.
		assertTrue(AppUtils.listFileNames(new File(photo.getParent(), "gone").getPath()).isEmpty());
	}

	@Test
	public void withoutAPhotoThePickerIsAskedAndItsImageLoadedSampledAndTurned() throws Exception {
		// Without PhotoFile or data the editor asks the document picker for an image under request
		// code 5001.
		Intent bare = new Intent(app, BeautyEditor.class).putExtra("Mode", "EXTERNAL");
		open(bare);
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(5001, pick.requestCode);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		// 3000 x 1000, red left half and blue right half, stored unturned with EXIF "rotate 90".
		File wide = new File(photo.getParent(), "wide.jpg");
		Bitmap bm = Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888);
		// The whole bitmap is filled blue first, then the clip limits the red fill to the left
		// half.
		bm.eraseColor(0xFF0000FF);
		Canvas c = new Canvas(bm);
		c.clipRect(0, 0, 1500, 1000);
		c.drawColor(0xFFFF0000);
		try (FileOutputStream out = new FileOutputStream(wide)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		ExifInterface exif = new ExifInterface(wide.getPath());
		// With EXIF rotate-90 the loader must turn the image, so 3000 × 1000 becomes three times
		// as tall as it is wide, with the red left half now on top.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, wide.getPath());
		Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		waitFor(() -> view.bitmap != null);
		Bitmap shownBm = view.bitmap;
		// Height at most 1600 means the 3000-pixel side was sampled down, e.g. by 2 to 500 × 1500.
		assertTrue(shownBm.getWidth() + "x" + shownBm.getHeight(), shownBm.getHeight() <= 1600
				&& shownBm.getHeight() == 3 * shownBm.getWidth());
		int w = shownBm.getWidth(), h = shownBm.getHeight();
		assertTrue(Integer.toHexString(shownBm.getPixel(w / 2, h / 8)), (shownBm.getPixel(w / 2, h / 8) >> 16 & 255) > 200);
		assertTrue((shownBm.getPixel(w / 2, h * 7 / 8) & 255) > 200);
		// Layer 0 must hold the same turned and sampled pixels as the view.
		assertEquals(shownBm.getPixel(w / 2, h * 7 / 8), layer(0)[h * 7 / 8 * w + w / 2]);

		open(bare);
		pick = shadowOf(editor).getNextStartedActivityForResult();
		// A cancelled pick leaves the editor without a photo, and it finishes.
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void smoothSkinBySliderComparesAndCancels() throws Exception {
		openGallery();
		int[] original = shown();
		double[] before = faceStats();
		click(R.id.vBbSmooth);
		View bar = editor.findViewById(R.id.sbMiVal);
		assertEquals(View.VISIBLE, bar.getVisibility());
		slide(bar, 100, false);
		int[] smooth = shown();
		// Smoothing at full strength must cut the luma variance over the face by at least a fifth.
		assertTrue(faceStats()[1] + " vs " + before[1], faceStats()[1] < before[1] * 0.8);
		View compare = editor.findViewById(R.id.btEtCompare);
		// While the tool's compare button is held, the original is shown; on release the smoothed
		// result comes back.
		press(compare, MotionEvent.ACTION_DOWN);
		assertEquals(0, changed(original, shown(), 512, 0, 0, 512, 512));
		press(compare, MotionEvent.ACTION_UP);
		assertEquals(0, changed(smooth, shown(), 512, 0, 0, 512, 512));
		// Cancel drops the tool's change and returns to the main layout.
		click(R.id.btEtCancel);
		assertEquals(0, changed(original, shown(), 512, 0, 0, 512, 512));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.mainLayout).getVisibility());
		// Back in the open tool cancels it and stays in the editor.
		click(R.id.vBbSmooth);
		slide(bar, 100, false);
		// Back while a tool is open cancels that tool instead of finishing the activity.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(editor.isFinishing());
		assertEquals(0, changed(original, shown(), 512, 0, 0, 512, 512));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.mainLayout).getVisibility());
	}

	void press(View button, int action) {
		// A touch at (1, 1) in the button's own coordinates, enough for its touch listener to see
		// press and release.
		MotionEvent e = MotionEvent.obtain(0, 0, action, 1, 1, 0);
		button.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	@Test
	public void whitenBySliderIsKeptByDoneAndMainCompareShowsTheOriginal() throws Exception {
		openGallery();
		int[] original = shown();
		double[] before = faceStats();
		click(R.id.vBbWhiten);
		slide(editor.findViewById(R.id.sbMiVal), 80, false);
		// Whitening at 80 must raise the mean face luma by more than 10 levels.
		assertTrue(faceStats()[0] > before[0] + 10);
		int[] white = shown();
		// Done keeps the edit, so layer 1 then matches the shown pixels.
		click(R.id.btEtDone);
		assertEquals(0, changed(white, shown(), 512, 0, 0, 512, 512));
		assertEquals(0, changed(white, layer(1), 512, 0, 0, 512, 512));
		// The main bar's compare, unlike the tool's, shows the photo as first loaded.
		View compare = editor.findViewById(R.id.btCompare);
		press(compare, MotionEvent.ACTION_DOWN);
		assertEquals(0, changed(original, shown(), 512, 0, 0, 512, 512));
		press(compare, MotionEvent.ACTION_UP);
		assertEquals(0, changed(white, shown(), 512, 0, 0, 512, 512));
	}

	@Test
	public void faceReshapePullsInTheJawOfTheDetectedFace() throws Exception {
		openGallery();
		int[] original = shown();
		float[] f = view.faceBounds;
		click(R.id.vBbReshape);
		slide(editor.findViewById(R.id.sbMiVal), 100, false);
		int[] slim = shown();
		// More than 200 pixels change in the band from the face's vertical middle to 20 px below
		// its bottom, while nothing above its top moves.
		assertTrue(changed(original, slim, 512, (int) f[0], (int) (f[1] + f[3]) / 2, (int) f[2], (int) f[3] + 20) > 200);
		assertEquals(0, changed(original, slim, 512, 0, 0, 512, (int) f[1]));
	}

	@Test
	public void slimByDragMovesPixelsNearTheDragAndUndoRestores() throws Exception {
		openGallery();
		int[] original = shown();
		click(R.id.vBbSlim);
		// In the slim tool btEtExtra is shown and acts as undo.
		View undo = editor.findViewById(R.id.btEtExtra);
		assertEquals(View.VISIBLE, undo.getVisibility());
		// A 30 px horizontal drag at y 330; the change must stay near it, inside 120..210 ×
		// 300..360, and leave the top 200 rows alone.
		drag(150, 330, 180, 330);
		int[] slim = shown();
		assertTrue(changed(original, slim, 512, 120, 300, 210, 360) > 500);
		assertEquals(0, changed(original, slim, 512, 0, 0, 512, 200));
		click(R.id.btEtExtra);
		assertEquals(0, changed(original, shown(), 512, 0, 0, 512, 512));
	}

	@Test
	public void blemishTapHealsTheSpotAndUndoRestores() throws Exception {
		openGallery();
		int[] original = shown();
		click(R.id.vBbBlemish);
		// The blemish tool opens with its brush slider at 60.
		assertEquals(60, editor.getSeekProgress(0));
		touch(MotionEvent.ACTION_DOWN, 200, 110);
		touch(MotionEvent.ACTION_UP, 200, 110);
		int[] healed = shown();
		assertTrue(changed(original, healed, 512, 170, 80, 230, 140) > 300);
		assertEquals(0, changed(original, healed, 512, 0, 0, 512, 70));
		// btEtExtra2 undoes the heal and restores every pixel.
		click(R.id.btEtExtra2);
		assertEquals(0, changed(original, shown(), 512, 0, 0, 512, 512));
	}

	@Test
	public void blemishHealIsCentredOnTheTap() throws Exception {
		openGallery();
		int[] original = shown();
		click(R.id.vBbBlemish);
		touch(MotionEvent.ACTION_DOWN, 200, 110);
		touch(MotionEvent.ACTION_UP, 200, 110);
		int[] healed = shown();
		// Starts with inverted min and max so the first changed pixel sets the box; i % 512 is x
		// and i / 512 is y.
		int[] box = {512, 512, 0, 0};
		for (int i = 0; i < healed.length; i++)
			if (healed[i] != original[i]) {
				box[0] = Math.min(box[0], i % 512);
				box[1] = Math.min(box[1], i / 512);
				box[2] = Math.max(box[2], i % 512);
				box[3] = Math.max(box[3], i / 512);
			}
		// The centre of the changed box must lie within 2 px of the tap at (200, 110).
		assertEquals(200, (box[0] + box[2]) / 2f, 2);
		assertEquals(110, (box[1] + box[3]) / 2f, 2);
	}

	@Test
	public void tallerStretchesTheDraggedBandOnDone() throws Exception {
		openGallery();
		int[] original = shown();
		click(R.id.vBbTaller);
		// Dragging from y 300 to 340 marks the band to stretch; the slider at 50 sets how far.
		drag(256, 300, 256, 340);
		slide(editor.findViewById(R.id.sbMiVal), 50, false);
		click(R.id.btEtDone);
		// After Done only the height grows, past 540, and the 250 rows above the band are
		// unchanged.
		assertTrue(view.bitmap.getHeight() + "", view.bitmap.getHeight() > 540);
		assertEquals(512, view.bitmap.getWidth());
		assertEquals(0, changed(original, shown(), 512, 0, 0, 512, 250));
		// The stretched photo also replaces layer 0, so later tools start from it.
		assertEquals(0, changed(shown(), layer(0), 512, 0, 0, 512, view.bitmap.getHeight()));
	}

	@Test
	public void itemStripTipsOfTheSmoothAndSlimTools() throws Exception {
		openGallery();
		click(R.id.vBbSmooth);
		ViewGroup strip = editor.findViewById(R.id.vItemsBox);
		// In the smooth tool the strip's first child shows its tip as a toast.
		strip.getChildAt(0).performClick();
		idle();
		assertEquals(app.getString(R.string.beauty_tips_smooth), ShadowToast.getTextOfLatestToast());
		click(R.id.btEtCancel);
		click(R.id.vBbSlim);
		// In the slim tool the second child opens a tips dialog, which its close button dismisses.
		strip.getChildAt(1).performClick();
		idle();
		Dialog tips = ShadowDialog.getLatestDialog();
		assertTrue(tips.isShowing());
		assertEquals("Beauty Slim - Tips", ((TextView) tips.findViewById(R.id.tvTitle)).getText().toString());
		tips.findViewById(R.id.btClose).performClick();
		idle();
		assertFalse(tips.isShowing());
	}

	@Test
	public void autoBeautyAndFilterListsWithoutAGpu() throws Exception {
		openGallery();
		int[] original = shown();
		// Whitening is kept first, so the photo as loaded and the photo before the tool differ.
		click(R.id.vBbWhiten);
		slide(editor.findViewById(R.id.sbMiVal), 80, false);
		click(R.id.btEtDone);
		int[] white = shown();
		// Auto beauty: item 0 ("Original") shows the photo as loaded, its thumbnail the user's face.
		click(R.id.vBbAutoRet);
		ViewGroup strip = editor.findViewById(R.id.vItemsBox);
		assertEquals("Original", ((TextView) ((ViewGroup) strip.getChildAt(0)).getChildAt(1)).getText().toString());
		Bitmap thumb = ((BitmapDrawable) ((ImageView) ((ViewGroup) strip.getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap();
		Bitmap icon = RawResourceReader.getBitmap("beauty_retouch_ics/00-Original.png", 2);
		// More than 50 pixels differing from the stock icon show that the "Original" thumbnail is
		// built from the photo.
		assertTrue(changed(pixels(icon), pixels(thumb), icon.getWidth(), 0, 0, icon.getWidth(), icon.getHeight()) > 50);
		strip.getChildAt(0).performClick();
		idle();
		// Auto beauty's "Original" shows the photo as loaded; cancel then returns to the whitened
		// photo.
		assertEquals(0, changed(original, shown(), 512, 0, 0, 512, 512));
		click(R.id.btEtCancel);
		assertEquals(0, changed(white, shown(), 512, 0, 0, 512, 512));
		// Skin filters: the list of the pack's filters; item 0 is the photo as it was before the tool.
		click(R.id.vBbFilter);
		ViewGroup row = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.lvFilters)).getChildAt(0);
		// The first row of the filter list holds six items.
		assertEquals(6, row.getChildCount());
		row.getChildAt(0).performClick();
		idle();
		assertEquals("Original", ((TextView) editor.findViewById(R.id.tvShowMsg)).getText().toString());
		// The filter tool's "Original" is the whitened photo from before the tool, not the photo
		// as loaded.
		assertEquals(0, changed(white, shown(), 512, 0, 0, 512, 512));
		click(R.id.vEtHelp);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.ivEtHint).getVisibility());
		// The strength bar shows once a (GPU) filter is chosen; shown here as that tap would.
		View strength = editor.findViewById(R.id.sbRiVal);
		strength.setVisibility(View.VISIBLE);
		// Lets the now visible bar be laid out, so strength.getHeight() below reads a real size.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		// The bar is vertical with its maximum at the top, so a touch 30 % of the way down reads
		// 70.
		MotionEvent move = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, strength.getHeight() * 0.3f, 0);
		strength.dispatchTouchEvent(move);
		assertEquals(70, editor.getSeekProgress(1));
		assertEquals("70", editor.valueText.getText().toString());
		assertEquals(View.VISIBLE, editor.valueText.getVisibility());
		// A touch above the top clamps to 100.
		strength.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, -40, 0));
		assertEquals("100", editor.valueText.getText().toString());
	}

	// A filter list whose highlighted row is bound again in another view: the next choice clears that view.
	@Test
	public void filterListKeepsOneRowHighlighted() {
		// Three filter names; basePath names the asset folder the rows take their pictures from.
		FilterAdapter filters = new FilterAdapter(app, Arrays.asList("Original", "Fresh", "Milktea"), 0);
		filters.basePath = "texfilter_beauty1_ics";
		LinearLayout parent = new LinearLayout(app);
		View first = filters.getView(0, null, parent);
		filters.getView(1, first, parent); // row 0 scrolled away, its view reused for row 1
		View back = filters.getView(0, null, parent);
		filters.selectItem(2, filters.getView(2, null, parent));
		// The view returned for row 0 is the one that must lose its highlight once row 2 is
		// selected.
		ImageView overlay = ((FilterAdapter.FilterViewHolder) back.getTag()).overlayView;
		assertEquals(filters.normalColor, ((ColorDrawable) overlay.getBackground()).getColor());
	}

	/** The photo stands where it was fitted, to half a pixel. */
	void assertPlaced(RectF fitted) {
		RectF r = placed();
		// Only left and top are compared, which is enough to catch a drag or a shift left in
		// place.
		assertTrue(r + " vs " + fitted, Math.abs(r.left - fitted.left) < .5f && Math.abs(r.top - fitted.top) < .5f);
	}

	RectF placed() {
		// The bitmap's bounds mapped through the photo matrix give where the photo is drawn in
		// view coordinates.
		RectF r = new RectF(0, 0, view.bitmap.getWidth(), view.bitmap.getHeight());
		view.getPhotoMatrix().mapRect(r);
		return r;
	}

	// A dragged photo is fitted back into the view on release; a fit of one axis fits that axis.
	@Test
	public void draggedPhotoIsFittedBackOnRelease() throws Exception {
		openGallery();
		RectF fitted = placed();
		// On release after a drag the photo moves back to its fitted place.
		drag(200, 200, 260, 230);
		assertPlaced(fitted);
		view.translateBy(30, 0);
		// A shift on x alone is undone by fitting x alone.
		view.fitToView(true, false);
		assertPlaced(fitted);
		// Clearing the bitmap leaves the view with none.
		view.setBitmap(null, true);
		assertNull(view.bitmap);
	}
}
