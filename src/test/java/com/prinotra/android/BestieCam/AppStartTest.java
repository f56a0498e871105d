/*
 * Checks one cold start from the launcher intent with no active network. It verifies that the
 * launcher entry is AppMain, that the native library is bound, and that each home control is
 * visible and has a click listener.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.beautycamera.facebeauty.pridatia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherStartsWithNativeLibraryAndShowsHomeButtons() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		// A null active network makes this an offline start.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Confirms that the manifest routes the launcher intent to AppMain before the activity is
		// built.
		assertEquals(AppMain.class.getName(), launch.getComponent().getClassName());

		Activity home = Robolectric.buildActivity(AppMain.class, launch).setup().get();

		// AppMain's static initializer loaded libBestieCam; a native call now binds.
		assertEquals(0, NativeFunc.exit());
		int[] buttons = {R.id.btOptions, R.id.vFacyCam, R.id.vSelfieBety, R.id.vBetyEditor,
				R.id.vMyGallery, R.id.share_layout, R.id.rate_layout};
		for (int id : buttons) {
			View button = home.findViewById(id);
			// isShown needs the view and all its parents to be visible and attached, so a hidden
			// container fails it too.
			assertTrue(button.isShown());
			assertTrue(button.hasOnClickListeners());
		}
	}
}
