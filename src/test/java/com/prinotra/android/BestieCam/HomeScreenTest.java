/*
 * Starts AppMain offline, by its launcher intent or by an intent sent from outside, and checks the
 * three home-screen jobs. These are the storage permission request on first start and the data set
 * up once it is granted, the activities each home button opens including the camera permission
 * round, and how VIEW and EDIT intents for images and other types are handled. Permission results
 * are delivered by calling onRequestPermissionsResult directly after changing the shadow grants.
 * next() skips the permission-request activities Robolectric records, and prefs() reads the
 * "AppPrefSave" preferences where start-up times are checked.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.AppUtils;
import app.util.RawResourceReader;

import com.beautycamera.facebeauty.pridatia.R;
import com.pridatia.BeautyCamera;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-3 of the home screen: first start, the home buttons, an image sent to the app. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	/**
	 * Order matters: assertArrayEquals compares this with the array AppMain requests, camera
	 * included.
	 */
	static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
	static final String[] CAMERA = {Manifest.permission.CAMERA};
	Application app;

	@Before
	public void offline() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	ActivityController<AppMain> start(Intent intent) {
		return Robolectric.buildActivity(AppMain.class, intent).setup();
	}

	Intent launcher() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** The next started activity, the permission dialogs left out. */
	Intent next() {
		// Robolectric records a permission request as a started activity with
		// ACTION_REQUEST_PERMISSIONS; those are dropped, and null means nothing else was started.
		Intent started;
		do
			started = shadowOf(app).getNextStartedActivity();
		while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()));
		return started;
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForModelLoader() throws InterruptedException {
		// Polls up to 400 × 25 ms, about 10 s, while the static loading overlay is visible; it
		// returns without failing if the overlay is still up.
		for (int i = 0; i < 400 && AppMain.loadingOverlay.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(25);
			idle();
		}
	}

	static String message(AlertDialog dialog) {
		// An AlertDialog's message is the TextView with the framework id android.R.id.message.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	// Job 1
	@Test
	public void firstStartWaitsForStoragePermissionThenSetsUpData() throws Exception {
		String[] videos = {"01-Hearts.avi", "02-Stars.avi"};
		for (String video : videos) // AppMain.dataDir is static: files of an earlier test of this class
			new File(AppMain.dataDir, AppUtils.md5(video)).delete();
		// Without granted permissions, the first start must request storage with code 1 and set up
		// nothing yet.
		AppMain home = start(launcher()).get();
		PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		assertEquals(1, asked.requestCode);
		assertArrayEquals(STORAGE, asked.requestedPermissions);
		assertEquals(0L, prefs().getLong("AppShare_InstallTime", 0L));
		assertFalse(new File(AppMain.dataDir, AppUtils.md5(videos[0])).exists());

		shadowOf(app).grantPermissions(STORAGE);
		// A zero-filled int[3] is PERMISSION_GRANTED for each of the three permissions.
		home.onRequestPermissionsResult(1, STORAGE, new int[3]);
		waitForModelLoader();

		long first = prefs().getLong("AppShare_InstallTime", 0L);
		assertTrue(first > 0);
		// On first setup the install and reset times hold the same value.
		assertEquals(first, prefs().getLong("AppShare_ResetTime", 0L));
		assertTrue(new File(AppMain.cameraDir).isDirectory());
		for (String folder : new String[] {"files", "downloads", "items", ".nomedia"})
			assertTrue(new File(AppUtils.externalDataPath + folder).exists());
		// Entries are matched as name + "/" + path, so the video archive must be listed as
		// facy_videos/facydat.vid.
		assertTrue(RawResourceReader.entries.stream()
				.anyMatch(e -> (e.name + "/" + e.path).equals("facy_videos/facydat.vid")));
		for (String model : new String[] {"frontalface.xml", "left_eye.xml", "right_eye.xml"})
			assertTrue(new File(home.getFilesDir(), model).length() > 0);
		File copy = new File(home.getCacheDir(), "eye.xml");
		// extractEntry copies one entry to a file; the copy must be as long as the model AppMain
		// wrote to filesDir.
		assertTrue(RawResourceReader.extractEntry("detect_model/left_eye.xml", copy.getPath()));
		assertEquals(new File(home.getFilesDir(), "left_eye.xml").length(), copy.length());
		assertTrue(new File(AppMain.dataDir + ".nomedia").exists());
		// Each video is stored in dataDir under the md5 of its name and must match, byte for byte,
		// the file of that name in the source tree's facy_videos/facydat.vid directory, read
		// relative to the working directory.
		for (String video : videos)
			assertArrayEquals(Files.readAllBytes(Paths.get("src/main/appres/facy_videos/facydat.vid", video)),
					Files.readAllBytes(Paths.get(AppMain.dataDir, AppUtils.md5(video))));
	}

	// Job 1, denials: asked again, then "Please allow permission"; if never asked again,
	// "Permission Requiired" leads to the settings, and the return from there sets up.
	@Test
	public void storageDenialShowsTheDialogsAndSettingsReturnSetsUp() {
		// -1 is PERMISSION_DENIED.
		int[] denied = {-1, -1, -1};
		// With the rationale flag set, a denial is expected to ask again rather than send the user
		// to settings.
		for (String p : STORAGE)
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
		AppMain home = start(launcher()).get();
		PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		home.onRequestPermissionsResult(1, STORAGE, denied);
		// Java evaluates the old asked before the assignment, so this checks that a new request
		// was made and keeps it for the next check.
		assertNotSame(asked, asked = shadowOf(home).getLastRequestedPermission());
		home.onRequestPermissionsResult(1, STORAGE, denied);
		// The second denial brings the "Please allow permission" dialog, whose positive button
		// asks again.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please allow permission", message(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNotSame(asked, shadowOf(home).getLastRequestedPermission());
		// After the third denial, the dialog's negative button must finish the activity.
		home.onRequestPermissionsResult(1, STORAGE, denied);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(home.isFinishing());

		// With the rationale flag cleared, as after a "don't ask again" denial, a denial leads to
		// the settings dialog instead.
		for (String p : STORAGE)
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, false);
		ActivityController<AppMain> again = start(launcher());
		again.get().onRequestPermissionsResult(1, STORAGE, denied);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Permission Requiired", message(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = next();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
		// Nothing is set up while the user is in settings.
		assertEquals(0L, prefs().getLong("AppShare_InstallTime", 0L));
		shadowOf(app).grantPermissions(STORAGE);
		// Pausing and resuming stands for the return from settings; with storage granted by then,
		// setup runs and writes the install time.
		again.pause().resume();
		assertTrue(prefs().getLong("AppShare_InstallTime", 0L) > 0);
	}

	// Job 2
	@Test
	public void homeButtonsOpenTheirScreens() {
		// Storage is granted but the camera is not, so each camera button must ask first.
		shadowOf(app).grantPermissions(STORAGE[0], STORAGE[1]);
		AppMain home = start(launcher()).get();
		home.findViewById(R.id.btOptions).performClick();
		assertEquals(AppOptions.class.getName(), next().getComponent().getClassName());

		// Each camera button with the request code it must use: 2002 opens CameraMain with CamMode
		// FACY, 2003 opens BeautyCamera with BEAUTY.
		int[][] cameras = {{R.id.vFacyCam, 2002}, {R.id.vSelfieBety, 2003}};
		for (int[] camera : cameras) {
			shadowOf(app).denyPermissions(CAMERA);
			home.findViewById(camera[0]).performClick();
			PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
			assertEquals(camera[1], asked.requestCode);
			assertArrayEquals(CAMERA, asked.requestedPermissions);
			// Nothing starts until the request is answered.
			assertNull(next());
			shadowOf(app).grantPermissions(CAMERA);
			home.onRequestPermissionsResult(camera[1], CAMERA, new int[1]);
			Intent opened = next();
			assertEquals((camera[1] == 2002 ? CameraMain.class : BeautyCamera.class).getName(), opened.getComponent().getClassName());
			assertEquals(camera[1] == 2002 ? "FACY" : "BEAUTY", opened.getStringExtra("CamMode"));
			// The grant starts exactly one activity.
			assertNull(next());
		}
		// The camera denied once: the home screen stays as it was, and the button asks again.
		shadowOf(app).denyPermissions(CAMERA);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], true);
		home.findViewById(R.id.vFacyCam).performClick();
		PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		home.onRequestPermissionsResult(2002, CAMERA, new int[] {-1});
		// getLatestDialog covers the whole test, so null means no dialog has been shown at any
		// point, this single denial included.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(home.isFinishing());
		home.findViewById(R.id.vFacyCam).performClick();
		assertNotSame(asked, shadowOf(home).getLastRequestedPermission());

		// Both the editor and gallery buttons open AlbumsGallery.
		for (int id : new int[] {R.id.vBetyEditor, R.id.vMyGallery}) {
			home.findViewById(id).performClick();
			assertEquals(AlbumsGallery.class.getName(), next().getComponent().getClassName());
		}
		home.findViewById(R.id.share_layout).performClick();
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The share text must end with the app's Play Store details address for its package name.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
				.endsWith("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
		home.findViewById(R.id.rate_layout).performClick();
		Intent rate = next();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
	}

	// Job 3: on a first start the editor opens (once) when the storage permission is granted.
	@Test
	public void imageSentToTheAppOpensTheEditor() throws Exception {
		Uri image = Uri.parse("content://media/external/images/media/7");
		for (String action : new String[] {Intent.ACTION_VIEW, Intent.ACTION_EDIT}) {
			// With the package set, the sent intent must resolve to AppMain through its intent
			// filters.
			Intent sent = new Intent(action).setDataAndType(image, "image/jpeg").setPackage(app.getPackageName());
			assertEquals(AppMain.class.getName(),
					app.getPackageManager().resolveActivity(sent, 0).activityInfo.name);
			AppMain home = start(sent).get();
			// VIEW runs first, on a start without storage permission: no editor until the grant
			// arrives. For EDIT the grant from the first round still holds, so the editor must
			// open right away.
			if (action.equals(Intent.ACTION_VIEW)) {
				assertNull(next());
				shadowOf(app).grantPermissions(STORAGE);
				home.onRequestPermissionsResult(1, STORAGE, new int[3]);
			}
			Intent editor = next();
			assertEquals(BeautyEditor.class.getName(), editor.getComponent().getClassName());
			assertEquals("EXTERNAL", editor.getStringExtra("Mode"));
			// The editor receives the sent URI as its data, not a PhotoFile path.
			assertEquals(image, editor.getData());
			assertNull(next());
			// Lets the loader started by setup finish before the next round or the end of the
			// test.
			waitForModelLoader();
		}
	}

	// Job 3, another MIME type
	@Test
	public void otherTypeSentToTheAppIsNotSupported() {
		shadowOf(app).grantPermissions(STORAGE);
		// A video MIME type with an explicit class reaches AppMain, which must refuse it with a
		// toast, finish, and start nothing.
		Intent sent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/video/3"), "video/mp4")
				.setClass(app, AppMain.class);
		AppMain home = start(sent).get();
		assertEquals("Action is not supported!", ShadowToast.getTextOfLatestToast());
		assertTrue(home.isFinishing());
		assertNull(next());
	}
}
