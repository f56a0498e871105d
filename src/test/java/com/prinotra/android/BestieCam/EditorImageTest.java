/*
 * Writes a lossless PNG whose every pixel orig(x, y) can recompute, sets up the launcher activity,
 * opens the photo in BeautyEditor in EXTERNAL mode and waits until previewView holds the decoded
 * bitmap. Each tool test then drives the activity as a user would. openTool clicks the Edit bar
 * and a tool button and waits on view.etMode; pickItem, slide and stroke feed the strip, the seek
 * bar and touches; done waits for etMode to return to 0. Results are read from view.bitmap and
 * matched against orig, with texture telling a sharp checker from a blurred one. Two tests use
 * CropOverlay and PointMesh on their own, without the activity.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.beautycamera.facebeauty.pridatia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.beauty.CropOverlay;
import app.beauty.PhotoView;
import app.beauty.PointMesh;
import app.media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The photo editor's Edit bar, opened on a gallery photo as AlbumFragment opens it: a 200x160 photo
 * with a red, green, blue and yellow quadrant, each with a fine light/dark checker so that blurring
 * shows. Every tool is run from its own button, strip cells, slider, extra button and touches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorImageTest {
	/**
	 * The quadrant borders fall at x = W / 2 = 100 and y = H / 2 = 80.
	 */
	static final int W = 200, H = 160;
	/**
	 * Indexed top-left, top-right, bottom-left, bottom-right by orig; every channel is 60 or 200,
	 * so the ±40 checker keeps channels in 20..240 with no clipping.
	 */
	static final int[] BASE = {Color.rgb(200, 60, 60), Color.rgb(60, 200, 60), Color.rgb(60, 60, 200), Color.rgb(200, 200, 60)};
	BeautyEditor editor;
	PhotoView view;

	/**
	 * Source colour of a pixel: a quadrant index 0..3 from the two border tests, then +40 or -40
	 * on all channels from a checker of 2x2 cells; for example (0, 0) gives BASE[0] + 40 =
	 * rgb(240, 100, 100) and (2, 0) gives rgb(160, 20, 20).
	 */
	static int orig(int x, int y) {
		int c = BASE[(y < H / 2 ? 0 : 2) + (x < W / 2 ? 0 : 1)];
		int d = ((x / 2 + y / 2) & 1) == 0 ? 40 : -40;
		return Color.rgb(Color.red(c) + d, Color.green(c) + d, Color.blue(c) + d);
	}

	@Before
	public void openPhotoFromGallery() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/quadrants.png");
		photo.getParentFile().mkdirs();
		// PNG is lossless, so the decoded photo equals orig pixel for pixel, which the exact
		// assertEquals checks in the rotate and whiten tests depend on.
		Bitmap bm = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				bm.setPixel(x, y, orig(x, y));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Robolectric.buildActivity(AppMain.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		Intent intent = new Intent(app, BeautyEditor.class).putExtra("Mode", "EXTERNAL")
				.putExtra("PhotoFile", photo.getAbsolutePath());
		editor = Robolectric.buildActivity(BeautyEditor.class, intent).setup().get();
		// Advances the main looper 500 ms of scheduled time, then polls, since the preview bitmap
		// can arrive after setup returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitFor(() -> editor.previewView != null && editor.previewView.bitmap != null);
		view = editor.previewView;
		// The width shows the photo was loaded at its full size.
		assertEquals(W, view.bitmap.getWidth());
	}

	/**
	 * Polls up to 3000 times: each round sleeps 10 ms of real time so background threads can work,
	 * then runs what they posted to the main looper, about 30 s in all; the final assertTrue fails
	 * the test if the condition never held.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Opens a tool from its Edit-bar button and waits for its strip and slider. */
	void openTool(int buttonId, int mode) throws InterruptedException {
		editor.findViewById(R.id.vMbEdit).performClick();
		editor.findViewById(buttonId).performClick();
		// Tool modes seen in these tests: crop 1, rotate 2, adjust 3, exposure 4, focus 5, splash
		// 7, whiten 8, blur 9.
		waitFor(() -> view.etMode == mode);
	}

	void pickItem(int index) {
		// Strip cells are the children of itemsBox in display order; the idle runs the work the
		// click posts.
		editor.itemsBox.getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void slide(int value) {
		SeekBar bar = editor.beautySeekBar;
		// setProgress alone reports fromUser false, so the listener's start, change and stop are
		// called by hand with fromUser true, as a drag would.
		bar.setProgress(value);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		l.onProgressChanged(bar, value, true);
		l.onStopTrackingTouch(bar);
	}

	void done() throws InterruptedException {
		editor.findViewById(R.id.btEtDone).performClick();
		waitFor(() -> view.etMode == 0);
	}

	/** A finger stroke through the given photo points (x, y pairs), sent to the activity in window coordinates. */
	void stroke(float... pts) {
		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		// Maps pts in place from photo to view coordinates, so the caller's array is changed;
		// adding the window location then gives the coordinates the activity's onTouchEvent
		// receives.
		view.getPhotoMatrix().mapPoints(pts);
		long t = SystemClock.uptimeMillis();
		// Sends pts.length / 2 + 1 events: DOWN at the first point, MOVE at each later one, then
		// UP repeating the last point because j is clamped to pts.length - 2; six values give
		// DOWN, MOVE, MOVE, UP at 0, 2, 4 and 6 ms past the down time.
		for (int i = 0; i <= pts.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == pts.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			int j = Math.min(i, pts.length - 2);
			MotionEvent e = MotionEvent.obtain(t, t + i, action, pts[j] + loc[0], pts[j + 1] + loc[1], 0);
			editor.onTouchEvent(e);
			e.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the main screen's Compare button, which shows native layer 0. */
	void holdCompare() {
		// Only ACTION_DOWN is sent, with no ACTION_UP, and the pixel checks that follow read
		// view.bitmap while the press stands.
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		editor.findViewById(R.id.btCompare).dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	int px(int x, int y) {
		return view.bitmap.getPixel(x, y);
	}

	static void assertColor(String what, int expected, int actual, int tolerance) {
		assertTrue(what + ": expected " + Integer.toHexString(expected) + " got " + Integer.toHexString(actual),
				Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
						&& Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
						&& Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance);
	}

	/** Light/dark contrast of the checker around (x, y): about 80 sharp, near 0 blurred. */
	int texture(int x, int y) {
		// Compares green channels of pixels two apart along row y, from x to x + 8; two apart
		// always lands in the neighbouring checker cell, where green differs by 80, so a sharp
		// patch averages 80. x + 8 must stay inside the bitmap.
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += Math.abs(Color.green(px(x + i * 2, y)) - Color.green(px(x + i * 2 + 2, y)));
		return sum / 4;
	}

	// The crop box's other shapes, dimmed outside: the dim is laid once, and follows the outline into the corners.
	@Test
	public void cropShapesDimOnceAroundTheirOutline() {
		// Each shape gets a fresh overlay, drawn on a white 200x200 bitmap with the crop rect (50,
		// 50, 150, 150).
		for (int shape = 1; shape <= 4; shape++) {
			CropOverlay box = new CropOverlay();
			box.configure(shape, false, false);
			box.dimOutside = true;
			box.setCropRect(50, 50, 150, 150);
			Bitmap bm = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
			bm.eraseColor(Color.WHITE);
			box.draw(new Canvas(bm));
			int outside = bm.getPixel(10, 10);
			// The double-based assertEquals with delta 2: the dim must take white's red from 255
			// to 155 ± 2.
			assertEquals("shape " + shape, 155, Color.red(outside), 2);
			// (53, 53) lies inside the crop rect's corner; matching the outside pixel exactly
			// means the corner beyond the shape's outline carries the same single dim.
			assertEquals("shape " + shape, outside, bm.getPixel(53, 53));
		}
	}

	// A shape outline given as x,y pairs and one odd value moves all its points.
	@Test
	public void shapeOutlineMovesEveryWholePoint() {
		PointMesh mesh = new PointMesh();
		// Five values with count 5 make whole points (1, 2) and (3, 4) plus an odd 5; after
		// offset(10, 20), point 1 must be (13, 24).
		mesh.setPoints(new float[] {1, 2, 3, 4, 5}, 5);
		mesh.offset(10, 20);
		assertEquals(13, mesh.pointX[1]);
		assertEquals(24, mesh.pointY[1]);
	}

	@Test
	public void cropWithRatioAndDraggedBox() throws Exception {
		openTool(R.id.vImCrop, 1);
		pickItem(3); // 3:4
		stroke(60, 80, 75, 80, 90, 80); // the box moves 30 photo pixels right
		done();
		for (int press = 0; press < 2; press++) {
			if (press == 1)
				holdCompare(); // native layer 0 holds the cropped photo too
			// A 3:4 box at the photo's full height of 160 is 120 wide; the double-based
			// assertEquals allows ±1.
			assertEquals(120, view.bitmap.getWidth(), 1);
			assertEquals(160, view.bitmap.getHeight(), 1);
			// The photo's quadrant border at x = 100 must fall between crop x 66 and 74, which
			// puts the box's left edge near photo x 30; a tolerance of 45 allows for the ±40
			// checker around BASE.
			assertColor("left of the quadrant border", BASE[0], px(66, 40), 45);
			assertColor("right of the quadrant border", BASE[1], px(74, 40), 45);
		}
	}

	@Test
	public void rotateAndFlip() throws Exception {
		openTool(R.id.vImRotate, 2);
		pickItem(0); // clockwise
		assertEquals(H, view.bitmap.getWidth());
		// Clockwise moves the photo's bottom-left pixel to the top-left, and the width becomes the
		// old height.
		assertEquals(orig(0, H - 1), px(0, 0));
		pickItem(2); // mirror: the transpose
		assertEquals(orig(5, 0), px(0, 5));
		pickItem(3); // flip
		// Traced for a result pixel (x, y): clockwise gives orig(y, 159 - x), the mirror orig(y,
		// x), the flip orig(199 - y, x), and counter-clockwise orig(199 - x, 159 - y), the half
		// turn checked below.
		pickItem(1); // counter-clockwise: all four make a half turn
		done();
		holdCompare(); // native layer 0 holds the turned photo too
		assertEquals(W, view.bitmap.getWidth());
		// Equality is exact because each step only moves pixels; (W - 41, H - 1) = (159, 159) must
		// hold orig(40, 0).
		for (int[] p : new int[][]{{0, 0}, {10, 150}, {150, 30}, {W - 41, H - 1}})
			assertEquals(orig(W - 1 - p[0], H - 1 - p[1]), px(p[0], p[1]));
	}

	@Test
	public void adjustBrightnessThenSaturation() throws Exception {
		openTool(R.id.vImAdjust, 3);
		slide(80); // brightness +30 steps of 2.55
		pickItem(2); // saturation
		slide(0);
		done();
		int c = orig(10, 10), p = px(10, 10);
		// Worked for (10, 10): orig is rgb(240, 100, 100), the weighted grey is 0.213 × 240 +
		// 0.715 × 100 + 0.072 × 100 = 129.82, cast to 129, and adding 76 = (int) (30 × 2.55) gives
		// 205 on all channels, within 4.
		int grey = (int) (0.213f * Color.red(c) + 0.715f * Color.green(c) + 0.072f * Color.blue(c)) + 76;
		assertColor("grey and brighter", Color.rgb(grey, grey, grey), p, 4);
	}

	@Test
	public void exposureScalesTheColours() throws Exception {
		openTool(R.id.vImExposure, 4);
		slide(25);
		done();
		int c = orig(10, 90);
		// orig(10, 90) is rgb(100, 100, 240); times 5/4 gives 125, 125 and 300, with blue expected
		// clipped to 255.
		assertColor("1.25x", Color.rgb(Color.red(c) * 5 / 4, Color.green(c) * 5 / 4, 255), px(10, 90), 3);
	}

	@Test
	public void focusBlursOutsideTheShapeAndSwapInverts() throws Exception {
		openTool(R.id.vImFocus, 5);
		// texture(4, 4) reads the photo's corner, which must blur, while (80, 60) near the middle
		// must stay sharp.
		waitFor(() -> texture(4, 4) < 20);
		assertTrue(texture(80, 60) > 60);
		int ovalCorner = texture(50, 42);
		pickItem(1); // rect: its corner is in focus, unlike the oval's
		assertTrue(texture(50, 42) > ovalCorner + 30);
		// After the swap and done, the sharp and blurred regions trade places, checked at the same
		// two points.
		editor.findViewById(R.id.btEtExtra2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		done();
		assertTrue(texture(4, 4) > 60);
		assertTrue(texture(80, 60) < 20);
	}

	@Test
	public void splashGreysOutsideTheShape() throws Exception {
		openTool(R.id.vImSplash, 7);
		// Waits until (10, 10) has turned grey as far as red equals green; red equals blue is
		// checked only after done.
		waitFor(() -> Color.red(px(10, 10)) == Color.green(px(10, 10)));
		done();
		int p = px(10, 10);
		assertEquals(Color.red(p), Color.blue(p));
		assertColor("colour kept inside", orig(90, 70), px(90, 70), 2);
	}

	@Test
	public void whitenBrushFollowsTheStroke() throws Exception {
		openTool(R.id.vImWhiten, 8);
		// The stroke runs down x = 20 from y 20 to 140, then along y = 140 to x 100; (20, 100) and
		// (80, 140) lie on it, while (100, 70) and (160, 30) lie away from it and must stay
		// exactly unchanged.
		stroke(20, 20, 20, 60, 20, 100, 20, 140, 60, 140, 100, 140);
		done();
		assertTrue(Color.red(px(20, 100)) > Color.red(orig(20, 100)) + 10);
		assertTrue(Color.red(px(80, 140)) > Color.red(orig(80, 140)) + 10);
		assertEquals(orig(100, 70), px(100, 70));
		assertEquals(orig(160, 30), px(160, 30));
	}

	@Test
	public void blurBrushFollowsTheStroke() throws Exception {
		openTool(R.id.vImBlur, 9);
		stroke(20, 20, 20, 60, 20, 100, 20, 140, 60, 140, 100, 140);
		done();
		// texture reads x to x + 8, so (16, 100) straddles the stroke at x = 20 and (76, 140) sits
		// on its lower leg, while (120, 60) and (150, 30) lie far off it.
		assertTrue(texture(16, 100) < 20);
		assertTrue(texture(76, 140) < 20);
		assertTrue(texture(120, 60) > 60);
		assertTrue(texture(150, 30) > 60);
	}
}
