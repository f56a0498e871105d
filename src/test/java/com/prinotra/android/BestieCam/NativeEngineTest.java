/*
 * Tests that drive the native image library through NativeFunc's static calls and check the
 * results in Java. A picture goes in row by row into numbered layers; an editor mode is started;
 * an operation writes its result, mostly into layer 2; then rows are read back and compared.
 * Helpers build plain or seeded-noise ARGB pictures, and stats reduces the green channel to a mean
 * and a standard deviation, so effects are checked as before/after numbers. The native side keeps
 * state across calls: init fixes the size, setup fills layers 0 to 2 with the picture, and
 * onStartEditor/onEndEditor bracket an edit whose layer 2 is either committed to layer 1 or
 * dropped. The last test also launches AppMain so that it copies the face models that detection
 * needs.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Random;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** libBestieCam through NativeFunc, loaded as AppMain loads it and called as the app's callers do. */
@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest {

	@Before
	public void loadLibraryAsAppMainDoes() throws Exception {
		// Forces AppMain's static initialisation, which is where the library gets loaded, before
		// any native call in the test.
		Class.forName(AppMain.class.getName());
	}

	/** BeautyEditor.initNativePhoto: init, then every row into layer 0. */
	static void initPhoto(int[][] rows) {
		// init takes width then height: the row length, then the row count.
		NativeFunc.init(rows[0].length, rows.length);
		setLayer(rows, 0);
	}

	/** BeautyEditor.setNativeLayer / getNativeLayer: one (layer, row, data) call per row. */
	static void setLayer(int[][] rows, int layer) {
		for (int y = 0; y < rows.length; y++)
			NativeFunc.setRowPixels(layer, y, rows[y].clone());
	}

	static int[][] layer(int layer, int w, int h) {
		// getRowPixels fills the array it is given, so every row is allocated at width w first.
		int[][] rows = new int[h][w];
		for (int y = 0; y < h; y++)
			NativeFunc.getRowPixels(layer, y, rows[y]);
		return rows;
	}

	static int[][] plain(int w, int h, int color) {
		int[][] rows = new int[h][w];
		for (int[] row : rows)
			Arrays.fill(row, color);
		return rows;
	}

	static int rgb(int r, int g, int b) {
		// Alpha is forced to opaque; for example, rgb(200, 150, 120) is 0xFFC89678.
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	static int green(int c) {
		// For 0xFFC89678, shifting right by 8 and masking gives 0x96, which is 150.
		return c >> 8 & 0xFF;
	}

	/** Mean and standard deviation of the green channel. */
	static double[] stats(int[][] rows) {
		double sum = 0, sq = 0, n = 0;
		for (int[] row : rows)
			for (int c : row) {
				sum += green(c);
				sq += green(c) * green(c);
				n++;
			}
		// Population deviation from mean(x²) minus mean²; for greens 148 and 152 this gives 22504
		// - 22500 = 4 and a deviation of 2. An empty input divides by zero and gives NaN.
		return new double[] {sum / n, Math.sqrt(sq / n - (sum / n) * (sum / n))};
	}

	static int[][] noisySkin(int w, int h) {
		// A fixed seed gives every run the same noise.
		Random random = new Random(3);
		int[][] rows = new int[h][w];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// Gaussian noise with deviation 12, truncated to int, shifts green and blue by d
				// and red by d/2. Nothing clamps the channels, so green leaves 0..255 only when
				// |d| exceeds 105.
				int d = (int) (random.nextGaussian() * 12);
				rows[y][x] = rgb(200 + d / 2, 150 + d, 120 + d);
			}
		return rows;
	}

	@Test
	public void layersRoundTripAndLayer0SeedsTheOthers() {
		int[][] photo = noisySkin(9, 5);
		initPhoto(photo);
		// After init, layers 0, 1 and 2 all hold the picture.
		for (int l = 0; l <= 2; l++)
			assertArrayEquals(photo, layer(l, 9, 5));
		int[][] filtered = plain(9, 5, rgb(1, 2, 3));
		setLayer(filtered, 3);
		assertArrayEquals(filtered, layer(3, 9, 5));
		// Writing layer 3 leaves layer 0 untouched.
		assertArrayEquals(photo, layer(0, 9, 5));
		// A narrower Java row (bitmap turned after init) gets only what fits.
		int[] narrow = new int[4];
		NativeFunc.getRowPixels(0, 2, narrow);
		// A 4-wide row receives only the first four pixels of row 2, so index 3 matches column 3.
		assertEquals(photo[2][3], narrow[3]);
	}

	@Test
	public void editSessionCommittedAndDropped() {
		initPhoto(plain(6, 4, rgb(10, 20, 30)));
		int[][] edited = plain(6, 4, rgb(90, 80, 70));
		NativeFunc.onStartEditor(3);
		setLayer(edited, 2);
		// Ending with 1 commits layer 2, so layer 1 now holds the edited picture.
		NativeFunc.onEndEditor(1);
		assertArrayEquals(edited, layer(1, 6, 4));

		NativeFunc.onStartEditor(3);
		// Starting an edit refills layer 2 from layer 1, the committed result.
		assertArrayEquals(edited, layer(2, 6, 4));
		setLayer(plain(6, 4, rgb(0, 0, 0)), 2);
		// Ending with 0 drops the black edit: layers 1 and 2 both hold the committed picture
		// again, and layer 0 keeps the original.
		NativeFunc.onEndEditor(0);
		assertArrayEquals(edited, layer(1, 6, 4));
		assertArrayEquals(edited, layer(2, 6, 4));
		assertArrayEquals(plain(6, 4, rgb(10, 20, 30)), layer(0, 6, 4));
	}

	@Test
	public void smoothingLowersTheNoiseOfANoisyPatch() {
		int[][] photo = noisySkin(64, 64);
		initPhoto(photo);
		// The camera's capture pass: layer 0 smoothed into layer 1 at 30.
		NativeFunc.procBeautySkin(0, 0, 30);
		double before = stats(photo)[1], camera = stats(layer(1, 64, 64))[1];
		// The camera pass must cut the green deviation by at least 15 percent.
		assertTrue(before + " -> " + camera, camera < before * 0.85);
		// The editor's Smooth slider: layer 1 into layer 2.
		setLayer(photo, 1);
		NativeFunc.onStartEditor(21);
		NativeFunc.procBeautySkin(1, 0, 100);
		double editor = stats(layer(2, 64, 64))[1];
		// At strength 100, the editor pass must at least halve the deviation.
		assertTrue(before + " -> " + editor, editor < before * 0.5);
	}

	@Test
	public void whiteningBrightens() {
		int[][] photo = noisySkin(32, 32);
		initPhoto(photo);
		NativeFunc.onStartEditor(22);
		NativeFunc.procBeautySkin(1, 1, 50);
		double before = stats(photo)[0], after = stats(layer(2, 32, 32))[0];
		// Whitening must raise mean green by more than 15, with the result only in layer 2 and
		// layer 1 unchanged.
		assertTrue(before + " -> " + after, after > before + 15);
		assertArrayEquals(photo, layer(1, 32, 32));
	}

	@Test
	public void healRemovesADarkDotFromAPlainPatch() {
		int skin = rgb(200, 150, 120);
		int[][] photo = plain(100, 100, skin);
		// A 9 x 9 dark dot, columns and rows 46 to 54, in a plain 100 x 100 skin patch.
		for (int y = 46; y <= 54; y++)
			for (int x = 46; x <= 54; x++)
				photo[y][x] = rgb(30, 20, 20);
		initPhoto(photo);
		NativeFunc.onStartEditor(25);
		// BeautyProcessor.healAt: a 35 px brush mask (alpha up to 180, soft edge) centred on the tap.
		int size = 35;
		byte[] mask = new byte[size * size];
		for (int j = 0; j < size; j++)
			for (int i = 0; i < size; i++) {
				double d = Math.hypot(i - size / 2.0, j - size / 2.0);
				// The mask is 180 inside radius 12 and ramps down to 0 at radius 17; at 14.5 it is
				// 180 * 2.5 / 5 = 90. 180 does not fit Java's signed byte, so it is stored as -76
				// with the same low 8 bits.
				mask[j * size + i] = (byte) (d < 12 ? 180 : d < 17 ? 180 * (17 - d) / 5 : 0);
			}
		// The top-left is 50 - 17.5 = 32.5, truncated to 32, so the 35 px mask covers 32 to 66 and
		// the whole dot.
		NativeFunc.procImageHeal(0, 0, (int) (50 - size / 2.0f), (int) (50 - size / 2.0f), size, 0, mask);
		int[][] healed = layer(2, 100, 100);
		for (int y = 46; y <= 54; y++)
			for (int x = 46; x <= 54; x++)
				assertEquals(green(skin), green(healed[y][x]), 3);
		// A pixel far outside the mask stays exactly as it was.
		assertEquals(skin, healed[10][10]);
	}

	@Test
	public void slimMovesAFeatureTowardTheTarget() {
		int[][] photo = plain(200, 200, rgb(255, 255, 255));
		for (int[] row : photo)
			for (int x = 98; x <= 102; x++)
				row[x] = rgb(0, 0, 0);
		initPhoto(photo);
		NativeFunc.onStartEditor(24);
		// SlimTask: drag from (100, 100) to (120, 100) in bitmap pixels, level 0.
		NativeFunc.procImageSlim(100, 100, 120, 100, 0);
		int[][] slim = layer(2, 200, 200);
		int darkest = 0;
		// Finds the first darkest column on row 100, which must have moved right toward the target
		// at 120.
		for (int x = 0; x < 200; x++)
			if (green(slim[100][x]) < green(slim[100][darkest]))
				darkest = x;
		assertTrue("dark bar now at x=" + darkest, darkest >= 110 && darkest <= 121);
		// Row 0, far from the drag, is unchanged.
		assertArrayEquals(photo[0], slim[0]);
	}

	@Test
	public void focusSplashAndBrushChangeOnlyTheMaskedSide() {
		int w = 64, h = 64;
		int[][] photo = new int[h][w];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				photo[y][x] = (x / 4 + y / 4) % 2 == 0 ? rgb(220, 200, 40) : rgb(40, 40, 220);
		byte[] shape = new byte[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w / 2; x++)
				shape[y * w + x] = (byte) 255;
		initPhoto(photo);

		// Focus (mode 5): blur effect at the slider's 50, shown outside the shape.
		NativeFunc.onStartEditor(5);
		// The first call sets the effect and strength; the call with -1, -1 then applies the
		// shape.
		NativeFunc.procImageEffect(1, 50, new byte[] {1, 0});
		NativeFunc.procImageEffect(-1, -1, shape);
		int[][] focus = layer(2, w, h);
		for (int y = 0; y < h; y++) {
			// Inside the shape, the picture stays exact.
			for (int x = 0; x < w / 2; x++)
				assertEquals(photo[y][x], focus[y][x]);
		}
		// Columns 40 to 63 of row 20 hold 12 pixels of each green, giving mean 120 and deviation
		// 80, so the blurred segment must fall below 40.
		double sharp = stats(new int[][] {Arrays.copyOfRange(photo[20], 40, 64)})[1];
		assertTrue(stats(new int[][] {Arrays.copyOfRange(focus[20], 40, 64)})[1] < sharp / 2);
		NativeFunc.onEndEditor(0);

		// Splash (mode 7): grey outside the shape, and inside it with the mask inverted.
		NativeFunc.onStartEditor(7);
		NativeFunc.procImageEffect(2, 100, new byte[] {1, 0});
		NativeFunc.procImageEffect(-1, -1, shape);
		int[][] splash = layer(2, w, h);
		// With a second argument of 0 instead of -1, the same shape is applied inverted, so the
		// grey lands on the other side.
		NativeFunc.procImageEffect(-1, 0, shape);
		int[][] inverted = layer(2, w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// Per half, one of the two results keeps the original colour and the other must be
				// grey, with red, green and blue equal.
				int c = x < w / 2 ? splash[y][x] : inverted[y][x];
				int g = x < w / 2 ? inverted[y][x] : splash[y][x];
				assertEquals(photo[y][x], c);
				assertTrue(green(g) == (g >> 16 & 0xFF) && green(g) == (g & 0xFF));
			}
		NativeFunc.onEndEditor(0);

		// Whiten brush (mode 8): strokes accumulate the whitened image where the stroke mask is.
		NativeFunc.onStartEditor(8);
		byte[] stroke = new byte[w * h];
		stroke[10 * w + 10] = (byte) 255;
		NativeFunc.procImageEffect(-2, 0, stroke);
		// The first stroke pixel is cleared before the second call, yet both stay whitened, so the
		// strokes add up rather than replace each other.
		stroke[10 * w + 10] = 0;
		stroke[30 * w + 30] = (byte) 255;
		NativeFunc.procImageEffect(-2, 0, stroke);
		int[][] brushed = layer(2, w, h);
		assertTrue(green(brushed[10][10]) > green(photo[10][10]) + 10);
		assertTrue(green(brushed[30][30]) > green(photo[30][30]) + 10);
		// A pixel outside both strokes stays exact.
		assertEquals(photo[50][50], brushed[50][50]);
	}

	@Test
	public void mergeAtAlpha0And255() {
		int[][] photo = noisySkin(16, 8);
		initPhoto(photo);
		NativeFunc.onStartEditor(60);
		int[][] filtered = plain(16, 8, rgb(0, 128, 255));
		setLayer(filtered, 3);
		// FilterTask: layer 3 merged over layer 1 by strength * 255 / 100.
		NativeFunc.procMergeFilter(1, 0);
		// Alpha 0 yields layer 1 unchanged, and alpha 255 yields layer 3 exactly.
		assertArrayEquals(photo, layer(2, 16, 8));
		NativeFunc.procMergeFilter(1, 255);
		assertArrayEquals(filtered, layer(2, 16, 8));
	}

	@Test
	public void facialDetectFindsTheAstronautsFaceOnceTheAppHasCopiedTheModels() throws Exception {
		BufferedImage png = ImageIO.read(new File("target/test-data/astronaut.png"));
		int[][] portrait = new int[png.getHeight()][png.getWidth()];
		for (int y = 0; y < portrait.length; y++)
			png.getRGB(0, y, portrait[y].length, 1, portrait[y], 0, portrait[y].length);
		initPhoto(portrait);
		// Room for 5 faces at four floats each; the centre and width reads treat indices 0 to 3 as
		// left, top, right, bottom.
		float[] faceRects = new float[20];
		// Before the models have been copied, detection finds nothing.
		assertEquals(0, NativeFunc.facialDetect(faceRects, 5));

		// The launcher's FaceModelLoader copies the cascades out of R.raw.appres and names the folder.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(AppMain.class, launch).setup();
		// Waits at most 400 x 25 ms, or 10 s, for the loading overlay to go, idling the main
		// looper so posted work runs.
		for (int i = 0; i < 400 && AppMain.loadingOverlay.isShown(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(new File(app.getFilesDir(), "right_eye.xml").exists());

		// The portrait is loaded again after the launch, so detection runs on it.
		initPhoto(portrait);
		assertEquals(1, NativeFunc.facialDetect(faceRects, 5));
		// The face sits around x 177..270, y 67..160 of the 512 x 512 picture.
		float cx = (faceRects[0] + faceRects[2]) / 2, cy = (faceRects[1] + faceRects[3]) / 2;
		assertTrue(cx + "," + cy, cx > 170 && cx < 240 && cy > 80 && cy < 150);
		// The detected width must lie between 60 and 200 px.
		assertTrue(faceRects[2] - faceRects[0] > 60 && faceRects[2] - faceRects[0] < 200);

		initPhoto(plain(300, 300, rgb(128, 128, 128)));
		// A plain grey picture gives no face.
		assertEquals(0, NativeFunc.facialDetect(faceRects, 5));
	}
}
