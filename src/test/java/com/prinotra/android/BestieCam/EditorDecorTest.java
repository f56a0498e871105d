package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;

import com.beautycamera.facebeauty.pridatia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import app.media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The editor's Decor bar and its save screen, opened as the gallery opens it, on a photo made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorDecorTest {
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
		new File(AppMain.cameraDir).mkdirs();
	}

	/** Opens the editor as AlbumFragment does (Mode=EXTERNAL, PhotoFile) on a photo file. */
	BeautyEditor open(Bitmap photo) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "Pictures/in.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(app, BeautyEditor.class).putExtra("Mode", "EXTERNAL")
				.putExtra("PhotoFile", file.getAbsolutePath());
		ed = Robolectric.buildActivity(BeautyEditor.class, intent).setup().get();
		waitFor(() -> ed.previewView != null && ed.previewView.bitmap != null && ed.previewView.getScale() > 0);
		return ed;
	}

	Bitmap plain(int w, int h) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(GREY);
		return bm;
	}

	/** Runs the main looper and the background tasks until cond holds, then a little longer. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue(cond.getAsBoolean());
		settle();
	}

	static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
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
		waitFor(() -> ed.itemsBox.getChildCount() > 0);
	}

	void item(int i) throws InterruptedException {
		ed.itemsBox.getChildAt(i).performClick();
		settle();
	}

	void sticker(int pos) throws InterruptedException {
		waitFor(() -> ed.quickGrid.getAdapter().getCount() > pos);
		GridView grid = ed.quickGrid;
		grid.performItemClick(null, pos, pos);
		settle();
	}

	/** A touch on the activity; xy holds one window point per pointer. */
	void touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		int[] loc = new int[2];
		ed.previewView.getLocationInWindow(loc);
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i] + loc[0];
			coords[i].y = xy[2 * i + 1] + loc[1];
		}
		long t = SystemClock.uptimeMillis();
		ed.onTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Saves with the top bar's Save button and returns the saved PNG. */
	Bitmap save() throws InterruptedException {
		click(R.id.btSave);
		waitFor(() -> ed.saveLayout.getVisibility() == android.view.View.VISIBLE);
		Bitmap saved = BitmapFactory.decodeFile(ed.savedPath);
		click(R.id.btSvBack);
		return saved;
	}

	/** Bounds of the pixels near colour c. */
	static Rect find(Bitmap bm, int c) {
		Rect r = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1);
		for (int y = 0; y < bm.getHeight(); y++)
			for (int x = 0; x < bm.getWidth(); x++) {
				int p = bm.getPixel(x, y);
				if (Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c))
						+ Math.abs(Color.blue(p) - Color.blue(c)) < 40)
					r.union(x, y);
			}
		return r;
	}

	/** Window-free view point of a sticker's box centre. */
	float[] centre(int i) {
		android.graphics.RectF r = ed.previewView.stickerManager.stickers.get(i).getCropRect();
		return new float[] {r.centerX(), r.centerY()};
	}

	void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(MotionEvent.ACTION_MOVE, x1, y1);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	/** A view point in photo pixels. */
	float[] toPhoto(float x, float y) {
		android.graphics.Matrix inv = new android.graphics.Matrix();
		ed.previewView.getPhotoMatrix().invert(inv);
		float[] p = {x, y};
		inv.mapPoints(p);
		return p;
	}

	@Test
	public void stickersFromEachGroupArePlacedMovedPinchedRotatedAndDeleted() throws Exception {
		open(plain(320, 400));
		openDecor(R.id.vDcSticker);
		String[] groups = {"sticker_lovely/", "sticker_emoji/", "sticker_funny/", "sticker_hdress/"};
		for (int g = 3; g >= 0; g--) {
			item(g);
			String prefix = groups[g];
			waitFor(() -> ed.stickerNames.size() >= 2 && ed.stickerNames.get(0).startsWith(prefix));
		}
		click(R.id.btQckTab);
		assertEquals(android.view.View.GONE, ed.quickGrid.getVisibility());
		click(R.id.btQckTitle);
		assertEquals(android.view.View.VISIBLE, ed.quickGrid.getVisibility());

		item(1);
		sticker(1); // Wink: a blue disc
		float cx = ed.previewView.getWidth() / 2f, cy = ed.previewView.getHeight() / 2f;
		float[] c = centre(0);
		drag(c[0], c[1], cx, cy);
		float scale = ed.previewView.getPhotoRect().width() / ed.previewView.bitmap.getWidth();
		Rect blue = find(save(), 0xFF2196F3);
		float[] at = toPhoto(cx, cy);
		assertEquals(at[0], blue.exactCenterX(), 4);
		assertEquals(at[1], blue.exactCenterY(), 4);
		drag(cx, cy, cx + 30, cy - 20);
		Rect moved = find(save(), 0xFF2196F3);
		assertEquals(30 / scale, moved.exactCenterX() - blue.exactCenterX(), 3);
		assertEquals(-20 / scale, moved.exactCenterY() - blue.exactCenterY(), 3);

		// Pinch: two fingers spread from 60 to 120 px apart make the disc 60 px larger each way.
		touch(MotionEvent.ACTION_DOWN, cx, cy - 20);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy - 20, cx + 60, cy - 20);
		touch(MotionEvent.ACTION_MOVE, cx - 30, cy - 20, cx + 90, cy - 20);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 30, cy - 20, cx + 90, cy - 20);
		touch(MotionEvent.ACTION_UP, cx - 30, cy - 20);
		Rect pinched = find(save(), 0xFF2196F3);
		assertEquals(moved.width() + 120 / scale, pinched.width(), 6);

		// The delete handle is the box's top-left corner.
		android.graphics.RectF box = ed.previewView.stickerManager.stickers.get(0).getCropRect();
		touch(MotionEvent.ACTION_DOWN, box.left, box.top);
		touch(MotionEvent.ACTION_UP, box.left, box.top);
		assertTrue(find(save(), 0xFF2196F3).isEmpty());

		// Rotate with the bottom-right handle: a quarter turn makes the wide ribbon tall.
		item(3);
		sticker(2);
		c = centre(0);
		drag(c[0], c[1], cx, cy);
		box = ed.previewView.stickerManager.stickers.get(0).getCropRect();
		Rect flat = find(save(), 0xFFFF9800);
		assertTrue(flat.toString(), flat.width() > 3 * flat.height());
		drag(box.right, box.bottom, cx - (box.bottom - cy), cy + (box.right - cx));
		Rect turned = find(save(), 0xFFFF9800);
		assertTrue(turned.toString(), turned.height() > 3 * turned.width());
	}
}
