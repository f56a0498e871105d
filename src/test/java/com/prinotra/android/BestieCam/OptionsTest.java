/*
 * Tests for the AppOptions screen, reached the way a user reaches it. Before each test, AppMain is
 * launched offline, its options button is clicked, and the intent it starts is kept; options()
 * builds a fresh AppOptions from that intent each time it is called, so a later call shows what an
 * earlier one stored. A toggle's state is read from the drawable resource its background came
 * from, and its stored value through PrefsHelper. The other tests check the intents that the rate,
 * share and contact rows start, and that back and close finish the screen.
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

import app.util.PrefsHelper;

import com.beautycamera.facebeauty.pridatia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the options screen, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	/**
	 * KEYS[i] is the preference written by the toggle TOGGLES[i]; the two arrays pair by index.
	 */
	static final String[] KEYS = {"App_Show_Homepage", "Camera_Live_Preview", "Camera_Timer_Repeat", "Camera_Grid_Lines"};
	static final int[] TOGGLES = {R.id.btUseHome, R.id.btRtPreview, R.id.btCamTimer, R.id.btCamGrid};
	Application app;
	AppMain home;
	Intent optionsIntent;

	@Before
	public void openOptionsFromHome() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		home = Robolectric.buildActivity(AppMain.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
				.setup().get();
		home.findViewById(R.id.btOptions).performClick();
		// The intent that home started is reused for every AppOptions this class builds.
		optionsIntent = shadowOf(app).getNextStartedActivity();
	}

	AppOptions options() {
		return Robolectric.buildActivity(AppOptions.class, optionsIntent).setup().get();
	}

	int shown(AppOptions options, int toggle) {
		// getCreatedFromResId gives the drawable resource the background was loaded from, so on
		// and off compare as resource ids.
		return shadowOf(options.findViewById(toggle).getBackground()).getCreatedFromResId();
	}

	@Test
	public void togglesShowAndStoreTheirValuesForTheCameras() {
		AppOptions options = options();
		int on = R.drawable.btn_checkon, off = R.drawable.btn_checkoff;
		// A fresh install: homepage and live preview on, timer repeat and grid off; one tap flips each.
		int[] before = {on, on, off, off};
		for (int i = 0; i < 4; i++) {
			assertEquals(KEYS[i], before[i], shown(options, TOGGLES[i]));
			options.findViewById(TOGGLES[i]).performClick();
			assertEquals(KEYS[i], before[i] == on ? off : on, shown(options, TOGGLES[i]));
			// Turning a toggle off stores 0, and turning it on stores 5.
			assertEquals(KEYS[i], before[i] == on ? 0 : 5, PrefsHelper.getIntPref(KEYS[i], -1));
		}
		// A new activity has to show the flipped states from storage alone.
		options = options();
		for (int i = 0; i < 4; i++)
			assertEquals(KEYS[i], before[i] == on ? off : on, shown(options, TOGGLES[i]));
		// As the cameras read them (BeautyCamera, CameraMain): timer repeat and grid lines are on.
		assertTrue(PrefsHelper.getIntPref("Camera_Timer_Repeat", 0) > 0);
		assertTrue(PrefsHelper.getIntPref("Camera_Grid_Lines", 0) > 0);
	}

	@Test
	public void rateShareContactSendTheirIntentsAndBackCloseFinish() {
		AppOptions options = options();
		options.findViewById(R.id.vRateUs).performClick();
		Intent rate = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertTrue(rate.getDataString().startsWith("market://details?id="));
		options.findViewById(R.id.share).performClick();
		// Share goes out through a chooser, so the send intent sits inside its EXTRA_INTENT.
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
				.endsWith("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
		options.findViewById(R.id.vContact).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Contact also uses a chooser, whose inner mail intent must carry exactly one recipient.
		assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		options.findViewById(R.id.vBack).performClick();
		assertTrue(options.isFinishing());
		// The first screen has finished, so a new one is built to test the close button.
		options = options();
		options.findViewById(R.id.btClose).performClick();
		assertTrue(options.isFinishing());
	}

	@Test
	public void rateUsOpensTheStorePageThatTheHomeScreensRateOpens() {
		home.findViewById(R.id.rate_layout).performClick();
		Intent homeRate = shadowOf(app).getNextStartedActivity();
		options().findViewById(R.id.vRateUs).performClick();
		// Both rate buttons must start intents with the same data URI.
		assertEquals(homeRate.getData(), shadowOf(app).getNextStartedActivity().getData());
	}
}
