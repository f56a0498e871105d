package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.beauty.FilterPreview;
import app.beauty.StickerAdapter;
import app.gpu.TextureFilter;
import app.media.MediaProvider;
import app.util.AppUtils;
import app.util.PrefsHelper;

import camera.gl.BaseFilter;
import camera.gl.FilterGroup;
import camera.gl.LookupFilter;

import com.beautycamera.facebeauty.pridatia.R;
import com.pridatia.BeautyCamera;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/**
 * The two cameras as the home screen opens them: Selfie (BeautyCamera) and Facy Cam (CameraMain in its
 * FACY mode), on the device stand-in's front and back cameras; its picture is red on the left, blue on the right.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceCamera.class)
public class CameraTest {
	Application app;
	AppMain home;

	@Before
	public void startHome() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		// No active network, so the app runs as if offline.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// Registers MediaProvider under the "media" authority so content-resolver calls to it
		// reach this provider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// 64 x 48 frame: x 0 to 31 stays red and x 32 to 63 is painted blue. A quarter turn gives
		// the 48 x 64 portrait that blueOnTop expects.
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		for (int x = 32; x < 64; x++)
			for (int y = 0; y < 48; y++)
				picture.setPixel(x, y, Color.BLUE);
		DeviceCamera.install(picture);
		home = Robolectric.buildActivity(AppMain.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		HomeScreenTest.waitForModelLoader();
		// Empties cameraDir so that shot() finds only the photo it just took. listFiles is null
		// when the folder doesn't exist.
		File[] old = new File(AppMain.cameraDir).listFiles();
		if (old != null)
			for (File f : old)
				f.delete();
	}

	/**
	 * Moves the paused main looper's clock forward by ms and runs every post that falls due in
	 * that time.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets background work (filter lists, saving) finish, up to 10 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 20 ms is about 10 s. The sleep lets background threads run, and idle()
		// runs what they posted. A timeout returns quietly, so the caller's next assertion is what
		// fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens Options from the home screen and taps the given toggles. */
	void options(int... toggles) {
		home.findViewById(R.id.btOptions).performClick();
		// Each click flips a toggle that is kept, so a second options() call with the same id
		// turns it back.
		AppOptions options = Robolectric.buildActivity(AppOptions.class, shadowOf(app).getNextStartedActivity()).setup().get();
		for (int toggle : toggles)
			options.findViewById(toggle).performClick();
	}

	/** On the back camera: flash off, on, auto, off; shutter sound off and on. */
	static void flashAndSound(Activity camera, Supplier<Camera> device) {
		ImageView flash = camera.findViewById(R.id.btFlash), sound = camera.findViewById(R.id.btSound);
		// The flash starts off, so three clicks go on, auto, off and leave it off as it was.
		String[][] cycle = {{"on", "Flash ON"}, {"auto", "Flash AUTO"}, {"off", "Flash OFF"}};
		int[] icons = {R.drawable.ic_camflash_on1, R.drawable.ic_camflash_auto1, R.drawable.ic_camflash_off1};
		for (int i = 0; i < 3; i++) {
			flash.performClick();
			assertEquals(cycle[i][0], device.get().getParameters().getFlashMode());
			assertEquals(cycle[i][1], text(camera));
			assertEquals(icons[i], icon(flash));
		}
		// Sound starts on, and two clicks leave it on.
		sound.performClick();
		assertFalse(shadowOf(device.get()).isShutterSoundEnabled());
		assertEquals(R.drawable.ic_sound_off1, icon(sound));
		sound.performClick();
		assertTrue(shadowOf(device.get()).isShutterSoundEnabled());
		assertEquals(R.drawable.ic_sound_on, icon(sound));
	}

	/** Clicks a home screen button and starts the camera it asks for. */
	<T extends Activity> ActivityController<T> open(int button, Class<T> cls, String mode) {
		home.findViewById(button).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		assertEquals(mode, intent.getStringExtra("CamMode"));
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		// The cameras set up about 500 ms after start, and 600 ms covers that.
		idle(600);
		return controller;
	}

	BeautyCamera selfie() throws InterruptedException {
		BeautyCamera camera = open(R.id.vSelfieBety, BeautyCamera.class, "BEAUTY").get();
		// filter stays null until the filter list has loaded.
		waitFor(() -> camera.renderer.pipeline.filter != null); // the filter list loaded
		return camera;
	}

	static int icon(ImageView view) {
		// Tells drawables apart by the resource they were made from.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static String text(Activity a) {
		return ((TextView) a.findViewById(R.id.tvMessage)).getText().toString();
	}

	/** Runs a capture and waits for its JPEG: saved in cameraDir, media-scanned and shown on the gallery button. */
	static Bitmap shot(Activity camera, Runnable trigger) throws Exception {
		// Takes the scan count and the thumbnail before the trigger. The wait then needs a new
		// scan and a new thumbnail, not those of the previous shot.
		int scanned = ShadowMediaScannerConnection.getSavedPaths().size();
		Bitmap thumbnail = CameraMain.thumbnail;
		trigger.run();
		ImageView gallery = camera.findViewById(R.id.btGallery);
		waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().size() > scanned && CameraMain.thumbnail != thumbnail);
		File[] files = new File(AppMain.cameraDir).listFiles();
		// Exactly one file, because startHome empties the folder and each shot deletes its file.
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("Photo_\\d{12}\\.jpg"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
		assertSame(CameraMain.thumbnail, ((BitmapDrawable) gallery.getDrawable()).getBitmap());
		// The gallery button's thumbnail is 80 px wide.
		assertEquals(80, CameraMain.thumbnail.getWidth());
		Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
		// Deleted so that a later shot in the same test again finds a single file.
		files[0].delete();
		return saved;
	}

	// Selfie: the preview starts with the activity, stops when it is left and starts again on return.
	@Test
	public void selfiePreviewFollowsTheActivity() {
		ActivityController<BeautyCamera> controller = open(R.id.vSelfieBety, BeautyCamera.class, "BEAUTY");
		BeautyCamera camera = controller.get();
		// Kept, because after resume camera is a new Camera and the old one must be the released
		// one.
		Camera first = camera.controller.camera;
		assertTrue(shadowOf(first).isPreviewing());
		// Selfie opens camera 0, the front one; camera 1 is the back one.
		assertEquals(0, DeviceCamera.getLastOpenedCameraId());
		controller.pause();
		assertTrue(shadowOf(first).isReleased());
		controller.resume();
		idle(600);
		Camera second = camera.controller.camera;
		assertTrue(shadowOf(second).isPreviewing());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(second).isReleased());
	}

	// Selfie: switch camera, flash off/on/auto (the front camera has none), shutter sound off/on, help.
	@Test
	public void selfieSwitchFlashSoundAndHelp() throws Exception {
		BeautyCamera camera = selfie();
		// Camera 0 has no flash, so the button only shows a toast.
		camera.findViewById(R.id.btFlash).performClick();
		assertEquals("Camera dont support Flash!", ShadowToast.getTextOfLatestToast());
		camera.findViewById(R.id.btSwitch).performClick();
		assertEquals(1, DeviceCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera.controller.camera).isPreviewing());
		flashAndSound(camera, () -> camera.controller.camera);
		camera.findViewById(R.id.btSwitch).performClick();
		assertEquals(0, DeviceCamera.getLastOpenedCameraId());

		camera.findViewById(R.id.btCamInfo).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertNotNull(help.findViewById(R.id.vHelpFlash));
	}

	// Selfie: timer 5/10/20 s kept for the next start, timer repeat and grid from Options; the timer's shot is saved.
	@Test
	public void selfieTimerRepeatAndGridFromOptions() throws Exception {
		// This first start has default prefs, so the grid is off. The Options toggles below apply
		// from the next start.
		assertFalse(((LinesView) selfie().findViewById(R.id.linesView)).showGrid);
		options(R.id.btCamTimer, R.id.btCamGrid);
		BeautyCamera camera = selfie();
		assertTrue(((LinesView) camera.findViewById(R.id.linesView)).showGrid);
		ImageView timer = camera.findViewById(R.id.btTimer);
		assertEquals(R.drawable.ic_camtimer_off1, icon(timer));
		// From off, the timer cycles 5, 10, 20 s, then off.
		int[] icons = {R.drawable.ic_camtimer_5s, R.drawable.ic_camtimer_10s, R.drawable.ic_camtimer_20s, R.drawable.ic_camtimer_off1};
		String[] texts = {"Timer: 5s", "Timer: 10s", "Timer: 20s", "Timer: OFF"};
		for (int i = 0; i < 4; i++) {
			timer.performClick();
			assertEquals(icons[i], icon(timer));
			assertEquals(texts[i], text(camera));
		}
		// Two clicks from off choose 10 s, which is stored for the next start.
		timer.performClick();
		timer.performClick();
		camera = selfie();
		timer = camera.findViewById(R.id.btTimer);
		assertEquals("10S", timer.getTag());
		// Restored on start, the 10 s timer shows ic_camtimer_10s1, not the icon shown while
		// cycling.
		assertEquals(R.drawable.ic_camtimer_10s1, icon(timer));

		BeautyCamera shooting = camera;
		TimerView countdown = camera.findViewById(R.id.timerView);
		shot(camera, () -> {
			shooting.findViewById(R.id.btCapture).performClick();
			assertEquals(View.VISIBLE, countdown.getVisibility());
			assertEquals("10", countdown.numberView.getText().toString());
			// At 9 s nothing is saved yet; the extra 1.5 s passes the 10 s mark.
			idle(9000);
			assertEquals(0, new File(AppMain.cameraDir).list().length);
			idle(1500);
		});
		// Repeat: 2 s later the countdown starts again and takes the next shot.
		shot(camera, () -> {
			// 2 s after the shot the repeat starts its own 10 s countdown, given 10.5 s here.
			idle(2000);
			assertEquals("Continue...", text(shooting));
			idle(10500);
		});
		// From 10 s, two clicks go to 20 s, then off. With the timer off no repeat follows, and 30
		// s bring no file.
		timer.performClick();
		timer.performClick();
		idle(30000);
		assertEquals(0, new File(AppMain.cameraDir).list().length);
	}

	// Selfie: leaving the camera during a countdown (repeat on), or in the 2 s before its repeat, ends it;
	// no shot is asked of the released camera.
	@Test
	public void selfieCountdownEndsWhenTheCameraIsLeft() throws Exception {
		options(R.id.btCamTimer);
		ActivityController<BeautyCamera> controller = open(R.id.vSelfieBety, BeautyCamera.class, "BEAUTY");
		waitFor(() -> controller.get().renderer.pipeline.filter != null); // the filter list loaded
		View countdown = controller.get().findViewById(R.id.timerView);
		File dir = new File(AppMain.cameraDir);
		// One click chooses 5 s.
		controller.get().findViewById(R.id.btTimer).performClick();
		controller.get().findViewById(R.id.btCapture).performClick();
		// Left mid-countdown: 10 s later the countdown is hidden and nothing is saved.
		controller.pause();
		idle(10000);
		assertEquals(View.GONE, countdown.getVisibility());
		assertEquals(0, dir.list().length);

		controller.resume();
		idle(600);
		controller.get().findViewById(R.id.btCapture).performClick();
		// The 5 s shot is taken, then the screen is left before the 2 s repeat delay ends.
		idle(5500);
		waitFor(() -> dir.list().length == 1);
		controller.pause();
		idle(20000);
		assertEquals(View.GONE, countdown.getVisibility());
		// Still just the one shot; the folder isn't emptied between the two runs.
		assertEquals(1, dir.list().length);
	}

	// Selfie: beauty levels 0 to 4 and whitening, kept in prefs for the next start.
	@Test
	public void selfieBeautyLevelsAndWhitening() throws Exception {
		BeautyCamera camera = selfie();
		camera.findViewById(R.id.vBeauty).performClick();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.vBeautyBar).getVisibility());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.vRightBar).getVisibility());
		int[] levels = {R.id.ivBeLevel0, R.id.ivBeLevel1, R.id.ivBeLevel2, R.id.ivBeLevel3, R.id.ivBeLevel4};
		int[] icons = {0, R.drawable.ic_beauty_num1, R.drawable.ic_beauty_num2, R.drawable.ic_beauty_num3, R.drawable.ic_beauty_num4};
		ImageView sign = camera.findViewById(R.id.ivBeSign);
		// Ends on level 3, which the next start must restore.
		for (int level : new int[] {0, 4, 1, 3}) {
			camera.findViewById(levels[level]).performClick();
			assertEquals(level == 0 ? "None" : "Beauty " + level, text(camera));
			assertEquals(level, PrefsHelper.getIntPref("Camera_Beauty_Level", -1));
			assertEquals(level, ((BaseFilter) camera.renderer.pipeline.filter).beautyLevel);
			if (level == 0)
				assertEquals(null, sign.getDrawable());
			else
				assertEquals(icons[level], icon(sign));
		}
		SeekBar slider = camera.findViewById(R.id.sbWhiten);
		slider.setProgress(40);
		// The listener is called directly with fromUser true, as a finger would report it.
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 40, true);
		assertEquals(40, ((BaseFilter) camera.renderer.pipeline.filter).whiten);
		assertEquals("40", text(camera));
		assertEquals(40, PrefsHelper.getIntPref("Camera_Whiten_Value", -1));
		// The sticker button closes the beauty bar, and the slider left on screen then sets the
		// intensity that a filter chosen later takes; none is chosen yet.
		camera.findViewById(R.id.vSticker).performClick();
		// With the beauty bar closed, 70 goes to filterIntensity; whiten keeps 40.
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 70, true);
		assertEquals(70, camera.filterIntensity);
		// The original shows while the compare button or the preview is held.
		for (View held : new View[] {camera.findViewById(R.id.btCompare), camera.glView}) {
			for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
				// bypass holds from down through move and drops on up.
				held.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
				assertEquals(action != MotionEvent.ACTION_UP, camera.renderer.pipeline.bypass);
			}
		}

		// Whiten is still 40, because the 70 above went to filterIntensity and not to the whiten
		// pref.
		camera = selfie();
		assertEquals(3, ((BaseFilter) camera.renderer.pipeline.filter).beautyLevel);
		assertEquals(40, ((BaseFilter) camera.renderer.pipeline.filter).whiten);
		assertEquals(icons[3], icon(camera.findViewById(R.id.ivBeSign)));
		assertEquals(40, ((SeekBar) camera.findViewById(R.id.sbWhiten)).getProgress());
	}

	// Selfie: the picture size is the one closest to the preview's shape, and the front camera's
	// preview is turned against its mirror (sensor at 270, screen upright: 90).
	@Test
	public void selfiePictureSizeAndPreviewOrientation() throws Exception {
		// Sets the sizes on camera 0 before the selfie screen opens it.
		Camera front = Camera.open(0);
		Camera.Parameters params = front.getParameters();
		params.set("picture-size-values", "1280x720,1600x1200,1920x1080");
		front.setParameters(params);
		front.release();
		BeautyCamera camera = selfie();
		Camera.Size preview = camera.controller.previewSize, picture = camera.controller.camera.getParameters().getPictureSize();
		// The preview is 4:3.
		assertEquals(4 * preview.height, 3 * preview.width);
		// 1600 x 1200 is also 4:3 (1.333). 1280 x 720 and 1920 x 1080 are 16:9 (1.778).
		assertEquals(1600, picture.width);
		assertEquals(1200, picture.height);
		assertEquals(90, shadowOf(camera.controller.camera).getDisplayOrientation());
	}

	// Both cameras left within the 500 ms before their setup: nothing is thrown, and the delayed
	// setup doesn't open the camera of the closed screen.
	@Test
	public void camerasLeftBeforeTheirSetup() {
		for (int button : new int[] {R.id.vSelfieBety, R.id.vFacyCam}) {
			home.findViewById(button).performClick();
			Intent intent = shadowOf(app).getNextStartedActivity();
			ActivityController<? extends Activity> controller = button == R.id.vFacyCam
					? Robolectric.buildActivity(CameraMain.class, intent).setup()
					: Robolectric.buildActivity(BeautyCamera.class, intent).setup();
			// Destroyed at once. 1.5 s covers the delayed setup, and a null controller means no
			// camera was opened.
			controller.pause().stop().destroy();
			idle(1500);
			Activity camera = controller.get();
			assertNull(camera instanceof CameraMain ? ((CameraMain) camera).cameraController : ((BeautyCamera) camera).controller);
		}
	}

	// Facy Cam's ears preview: each half of the ears picture stands on its own half of the band.
	@Test
	public void facyEarsPreviewSplitsThePicture() {
		// 200 x 100 picture: x 0 to 99 red, x 100 to 199 blue.
		Bitmap ears = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		ears.eraseColor(Color.BLUE);
		Canvas left = new Canvas(ears);
		left.clipRect(0, 0, 100, 100);
		left.drawColor(Color.RED);
		FilterPreview preview = new FilterPreview();
		preview.setSourceBitmap(ears, true);
		preview.angle = 0;
		Bitmap band = preview.render();
		// With angle 0, x 150 of the band falls on the red half and x 250 on the blue.
		assertEquals(Color.RED, band.getPixel(150, 90));
		assertEquals(Color.BLUE, band.getPixel(250, 90));
	}

	// Selfie: the filter list from the resource pack and its intensity slider.
	@Test
	public void selfieFilterListAndIntensity() throws Exception {
		BeautyCamera camera = selfie();
		camera.findViewById(R.id.vFilter).performClick();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.vFilterBar).getVisibility());
		ViewGroup box = camera.findViewById(R.id.vFilterBox);
		// Six rows; row 0 is the plain BaseFilter and row 2 is Milktea.
		assertEquals(6, box.getChildCount());
		ViewGroup item = (ViewGroup) box.getChildAt(2);
		assertEquals("Milktea", ((TextView) item.getChildAt(1)).getText().toString());
		assertTrue(((ImageView) item.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
		item.performClick();
		assertEquals("Milktea", text(camera));
		// The pref holds the row index.
		assertEquals(2, PrefsHelper.getIntPref("Camera_Beauty_Filter", -1));
		assertEquals(View.VISIBLE, camera.findViewById(R.id.vRightBar).getVisibility());
		SeekBar slider = camera.findViewById(R.id.sbWhiten);
		assertEquals(50, slider.getProgress());
		List<?> group = ((FilterGroup) camera.renderer.pipeline.filter).items;
		LookupFilter lookup = (LookupFilter) group.get(1);
		// Intensity is progress / 100: the default 50 gives 0.5 and 80 gives 0.8.
		assertEquals(0.5f, lookup.intensity, 1e-6);
		assertNotNull(lookup.lookup);
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 80, true);
		assertEquals(0.8f, lookup.intensity, 1e-6);
		box.getChildAt(0).performClick();
		assertTrue(camera.renderer.pipeline.filter instanceof BaseFilter);
		assertEquals(View.GONE, camera.findViewById(R.id.vRightBar).getVisibility());
	}

	// Selfie: the shutter button and the volume keys save a JPEG, scanned and shown on the gallery button,
	// which opens the albums.
	@Test
	public void selfieCaptureSavesJpegAndRefreshesGallery() throws Exception {
		BeautyCamera camera = selfie();
		Bitmap saved = shot(camera, () -> camera.findViewById(R.id.btCapture).performClick());
		assertEquals("Saving...", ShadowToast.getTextOfLatestToast());
		blueOnTop(saved); // front camera, sensor at 270: turned upright
		// The preview stops for the capture and is running again within 1 s.
		assertFalse(shadowOf(camera.controller.camera).isPreviewing());
		idle(1000);
		assertTrue(shadowOf(camera.controller.camera).isPreviewing());
		// A volume key takes a shot like the shutter button does.
		saved = shot(camera, () -> camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		blueOnTop(saved);
		camera.findViewById(R.id.btGallery).performClick();
		assertEquals(AlbumsGallery.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	CameraMain facy() throws InterruptedException {
		CameraMain camera = open(R.id.vFacyCam, CameraMain.class, "FACY").get();
		ViewGroup filters = (ViewGroup) ((ViewGroup) camera.findViewById(R.id.lvFilters)).getChildAt(0);
		waitFor(() -> filters.getChildCount() > 0); // the filter list loaded
		return camera;
	}

	/** The saved photo is portrait, the stand-in's red and blue halves one above the other; true if blue is on top. */
	static boolean blueOnTop(Bitmap saved) {
		// 64 x 48 turned a quarter gives 48 x 64.
		assertEquals(48, saved.getWidth());
		assertEquals(64, saved.getHeight());
		// y 8 and y 56 lie in the top and bottom quarters, away from the colour boundary at y 32.
		int top = saved.getPixel(24, 8), bottom = saved.getPixel(24, 56);
		// The 200 threshold allows for JPEG error. Exactly one end must be strongly blue, and
		// exactly one strongly red.
		assertTrue(Color.blue(top) > 200 != Color.blue(bottom) > 200);
		assertTrue(Color.red(top) > 200 != Color.red(bottom) > 200);
		return Color.blue(top) > 200;
	}

	// Facy Cam: CameraMain in FACY mode; switch, flash (front camera has none), shutter sound, help, preview aspect.
	@Test
	public void facyCamControls() throws Exception {
		CameraMain camera = facy();
		assertTrue(camera.effectMode);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.btSticker).getVisibility());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.btMotion).getVisibility());
		assertEquals(View.GONE, camera.findViewById(R.id.vBeauty).getVisibility());
		assertEquals(R.drawable.ic_cam_effect1, icon(camera.findViewById(R.id.ivFilter)));
		assertTrue(shadowOf(camera.cameraController.camera).isPreviewing());
		ImageView flash = camera.findViewById(R.id.btFlash);
		// The front camera has no flash, so the button is hidden. On camera 1 it shows, starting
		// off.
		assertEquals(View.GONE, flash.getVisibility());
		Camera.Size size = camera.cameraController.camera.getParameters().getPreviewSize();
		// The layout's ratio is the preview's height / width.
		assertEquals((double) size.height / size.width, camera.previewLayout.aspectRatio, 1e-9);

		camera.findViewById(R.id.btSwitch).performClick();
		assertEquals(1, DeviceCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera.cameraController.camera).isPreviewing());
		assertEquals(View.VISIBLE, flash.getVisibility());
		assertEquals(R.drawable.ic_camflash_off, icon(flash));
		flashAndSound(camera, () -> camera.cameraController.camera);

		camera.findViewById(R.id.btHelp).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals(View.VISIBLE, help.findViewById(R.id.vHelpFlash).getVisibility());
		assertEquals(View.VISIBLE, help.findViewById(R.id.vHelpSound).getVisibility());
		assertEquals(R.drawable.ic_cam_effect, icon(help.findViewById(R.id.ivHelpFilter)));
	}

	// Facy Cam: grid from Options, the timer with its beeps, shutter and volume keys save the FACY-mode JPEG.
	@Test
	public void facyCamTimerBeepsAndCapture() throws Exception {
		options(R.id.btCamGrid);
		CameraMain camera = facy();
		assertTrue(((LinesView) camera.findViewById(R.id.linesView)).showGrid);
		ImageView timer = camera.findViewById(R.id.btTimer);
		// In Facy Cam the cycle wraps: five clicks from off end on 5 s.
		int[] icons = {R.drawable.ic_camtimer_5s1, R.drawable.ic_camtimer_10s1, R.drawable.ic_camtimer_20s1, R.drawable.ic_camtimer_off1, R.drawable.ic_camtimer_5s1};
		String[] texts = {"Timer: 5s", "Timer: 10s", "Timer: 20s", "Timer: OFF", "Timer: 5s"};
		for (int i = 0; i < 5; i++) {
			timer.performClick();
			assertEquals(icons[i], icon(timer));
			assertEquals(texts[i], text(camera));
		}
		assertEquals(5, PrefsHelper.getIntPref("Camera_Timer_Value", -1));
		ShadowSoundPool pool = shadowOf(camera.soundPlayer.soundPool);
		assertTrue(blueOnTop(shot(camera, () -> {
			camera.findViewById(R.id.btCapture).performClick();
			// At 1.5 s into the 5 s countdown no tick has played yet.
			idle(1500);
			assertEquals(0, pool.getResourcePlaybacks(R.raw.timer_increment).size());
			idle(4000);
			assertEquals("Taking...", text(camera));
		}))); // front camera: turned 90 degrees left and mirrored
		// Two ticks and one final sound for the 5 s countdown.
		assertEquals(2, pool.getResourcePlaybacks(R.raw.timer_increment).size());
		assertEquals(1, pool.getResourcePlaybacks(R.raw.timer_complete).size());
		idle(1000);
		assertTrue(shadowOf(camera.cameraController.camera).isPreviewing());
		assertTrue(blueOnTop(shot(camera, () -> camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))));
		camera.findViewById(R.id.btGallery).performClick();
		assertEquals(AlbumsGallery.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The sticker grid's entries once its tab has loaded. */
	static List<String> grid(CameraMain camera) throws InterruptedException {
		// Loading is over when the loading dialog is gone.
		waitFor(() -> AppUtils.loadingDialog == null);
		GridView grid = camera.findViewById(R.id.vQckGrid);
		return ((StickerAdapter) grid.getAdapter()).items;
	}

	// Facy Cam: the sticker panel (face sets, ears, noses, eyes) and the motion panel (foreground scenes,
	// the videos of the first-start setup), filled from the resource pack.
	@Test
	public void facyCamStickerAndMotionPanels() throws Exception {
		CameraMain camera = facy();
		camera.findViewById(R.id.btSticker).performClick();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.vStickerBar).getVisibility());
		int[] tabs = {R.id.btTab01, R.id.btTab02, R.id.btTab03, R.id.btTab04, R.id.btTab05};
		String[] labels = {"Face Anim", "Ears", "Noses", "Eyes", "Foreground scene"};
		String[] folders = {"facy_set_ics", "facy_ears", "facy_nose", "facy_eyes", "facy_videos_ics"};
		for (int i = 0; i < 5; i++) {
			TextView tab = camera.findViewById(tabs[i]);
			assertEquals(labels[i], tab.getText().toString().trim());
			// Tab 5 (scenes) is hidden in the sticker panel.
			assertEquals(i < 4 ? View.VISIBLE : View.GONE, tab.getVisibility());
			// Tab 1 is already open, so only tabs 2 to 4 are clicked.
			if (i > 0 && i < 4)
				tab.performClick();
			List<String> items = grid(camera);
			if (i < 4) {
				assertTrue(items.size() >= 2);
				for (String item : items)
					assertTrue(item, item.startsWith(folders[i] + "/"));
			}
		}
		GridView grid = camera.findViewById(R.id.vQckGrid);
		camera.findViewById(tabs[0]).performClick();
		String set = grid(camera).get(1);
		// Item 1 is chosen because item 0 is the "none" entry, as the video pick below shows.
		grid.performItemClick(null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The pref keeps the name without its folder prefix.
		assertEquals(set.substring(set.indexOf('/') + 1), PrefsHelper.getStringPref("Camera_Facy_Deco"));

		camera.findViewById(R.id.btMotion).performClick(); // the panel turns to the motion tab
		assertEquals(View.VISIBLE, camera.findViewById(R.id.vStickerBar).getVisibility());
		for (int i = 0; i < 5; i++)
			assertEquals(i == 4 ? View.VISIBLE : View.GONE, camera.findViewById(tabs[i]).getVisibility());
		List<String> videos = grid(camera);
		assertTrue(videos.size() >= 3);
		assertEquals("facy_videos_ics/01-Hearts.png", videos.get(1));
		grid.performItemClick(null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		String video = PrefsHelper.getStringPref("Camera_Facy_Video");
		// The video is stored in dataDir under the md5 of its file name.
		assertEquals(AppUtils.md5("01-Hearts.avi"), video);
		assertTrue(new File(AppMain.dataDir, video).length() > 0);
		grid.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("NONE", PrefsHelper.getStringPref("Camera_Facy_Video"));
	}

	// Facy Cam: the effect filter list from the resource pack, kept for the next start.
	@Test
	public void facyCamFilterList() throws Exception {
		CameraMain camera = facy();
		camera.findViewById(R.id.ivFilter).performClick();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.vFilterBar).getVisibility());
		ViewGroup row = (ViewGroup) ((ViewGroup) camera.findViewById(R.id.lvFilters)).getChildAt(0);
		String[] names = {"Original", "Vintage", "Sepia"};
		assertEquals(3, row.getChildCount());
		for (int i = 0; i < 3; i++)
			assertEquals(names[i], ((TextView) row.getChildAt(i).findViewById(R.id.textView)).getText().toString());
		assertEquals("Effects", ((TextView) camera.findViewById(R.id.tvFilter)).getText().toString());
		row.getChildAt(2).performClick();
		assertEquals("Sepia", text(camera));
		assertEquals("Sepia", ((TextView) camera.findViewById(R.id.tvFilter)).getText().toString());
		// The pref holds the row index, and the next start shows that filter again.
		assertEquals(2, PrefsHelper.getIntPref("Camera_Facy_Filter", -1));
		assertTrue(camera.renderer.filter instanceof TextureFilter);
		assertEquals("Sepia", ((TextView) facy().findViewById(R.id.tvFilter)).getText().toString());
	}
}
