package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.beautycamera.facebeauty.pridatia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.beauty.PhotoView;
import app.media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The editor's opening and its Beauty bar on the astronaut's portrait, as the gallery opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorBeautyTest {
	Application app;
	Activity home;
	File photo;
	BeautyEditor editor;
	PhotoView view;

	@Before
	public void launchApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background work runs at once
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		photo = new File(dir, "astronaut.png");
		Files.copy(new File("target/test-data/astronaut.png").toPath(), photo.toPath());
		home = Robolectric.buildActivity(AppMain.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		view = editor.previewView;
		return editor;
	}

	void openGallery() throws Exception {
		open(new Intent(app, BeautyEditor.class).putExtra("Mode", "EXTERNAL").putExtra("PhotoFile", photo.getPath()));
		waitFor(() -> view.faceCount > 0);
	}

	int[] pixels(Bitmap bm) {
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		return px;
	}

	int[] shown() {
		return pixels(view.bitmap);
	}

	int[] layer(int n) {
		Bitmap bm = view.bitmap.copy(Bitmap.Config.ARGB_8888, true);
		BeautyEditor.getNativeLayer(bm, n);
		return pixels(bm);
	}

	/** Mean luma (0) or its variance (1) over the middle of the face. */
	double[] faceStats() {
		float[] f = view.faceBounds;
		int w = view.bitmap.getWidth(), x0 = (int) (f[0] * .75 + f[2] * .25), x1 = (int) (f[0] * .25 + f[2] * .75);
		int[] px = shown();
		double sum = 0, sq = 0;
		int n = 0;
		for (int y = (int) (f[1] * .5 + f[3] * .5); y < (int) (f[1] * .2 + f[3] * .8); y++)
			for (int x = x0; x < x1; x++, n++) {
				int p = px[y * w + x];
				double l = .3 * (p >> 16 & 255) + .59 * (p >> 8 & 255) + .11 * (p & 255);
				sum += l;
				sq += l * l;
			}
		return new double[] {sum / n, sq / n - (sum / n) * (sum / n)};
	}

	static int changed(int[] a, int[] b, int w, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (a[y * w + x] != b[y * w + x]) n++;
		return n;
	}

	void click(int id) {
		editor.findViewById(id).performClick();
		idle();
	}

	/** A touch on the photo at bitmap point (bx, by), in window coordinates as the activity gets it. */
	void touch(int action, float bx, float by) {
		float[] p = {bx, by};
		view.getPhotoMatrix().mapPoints(p);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, p[0] + at[0], p[1] + at[1], 0);
		editor.onTouchEvent(e);
		e.recycle();
		idle();
	}

	void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	/** Drags a slider's thumb to value / max along its track, as a finger does. */
	void slide(View bar, int value, boolean vertical) {
		int len = vertical ? bar.getHeight() : bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		float pos = vertical ? len * (1 - value / 100f) : bar.getPaddingLeft() + len * value / 100f;
		long t = SystemClock.uptimeMillis();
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
		assertEquals(512, view.bitmap.getWidth());
		assertEquals(0, changed(pixels(file), shown(), 512, 0, 0, 512, 512));
		assertEquals(0, changed(pixels(file), layer(0), 512, 0, 0, 512, 512));
		assertTrue(editor.findViewById(R.id.vBeautyBar).getVisibility() == View.VISIBLE);
		float[] f = view.faceBounds;
		float cx = (f[0] + f[2]) / 2, cy = (f[1] + f[3]) / 2;
		assertTrue(cx + "," + cy, cx > 170 && cx < 240 && cy > 80 && cy < 150);
	}
}
