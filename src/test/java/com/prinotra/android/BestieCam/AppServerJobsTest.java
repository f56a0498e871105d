/*
 * Runs the app's server jobs end to end against a local AppServer that is started once for the
 * class. Its URL goes into the two system properties named for the API host and the app server.
 * Each test presets server fields or stored preferences and launches AppMain through start(),
 * which waits for the app's network threads and then drains the main looper. It then checks what
 * the server recorded, what landed in preferences and what the home screen or a dialog shows. All
 * tests share the server, so each test begins by clearing its entries and launches.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ApiClient;
import appserver.AppServer;
import com.beautycamera.facebeauty.pridatia.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The jobs that talk to the app's server, against its stand-in (stubs/appserver) on this machine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppServerJobsTest {

	/**
	 * Static so the one server outlives the test instances, since JUnit builds a new instance for
	 * each test method.
	 */
	static AppServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new AppServer();
		// start() returns the base URL, and both properties then carry that same value.
		String url = server.start();
		System.setProperty("bestiecam.api_host", url);
		System.setProperty("bestiecam.app_server", url);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void clearServer() {
		// Only the entries and recorded launches are reset. Fields such as adsCfg, newestCode or
		// force carry over from earlier tests, so a test that relies on them must set them itself.
		server.entries.clear();
		server.launches.clear();
	}

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the store that the presets write before a start and that the assertions read
	 * afterwards.
	 */
	SharedPreferences prefs = app.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);

	ActivityController<AppMain> start(boolean online) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Online means a connected Wi-Fi NetworkInfo. Offline means no active network at all,
		// which is what the offline-start counting test passes.
		shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() drives create, start and resume in order, so the app's background jobs have
		// already been launched when it returns.
		ActivityController<AppMain> c = Robolectric.buildActivity(AppMain.class, launch).setup();
		awaitAppThreads();
		return c;
	}

	/** Waits for the app's network threads (ApiClient, NewsManager, AppMain's version check), then runs what they posted. */
	static void awaitAppThreads() throws Exception {
		// Only threads alive at this moment are joined. The regex keeps nested classes of app.util
		// and of AppMain, for example a name like app.util.ApiClient$1, and each join waits at
		// most 10 s.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().matches("app\\.util\\..*\\$.*|.*\\.AppMain\\$.*"))
				t.join(10000);
		// Idling after the joins matters because callbacks the threads posted to the main looper
		// only run now, so their UI updates are visible to the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static byte[] png(int color) {
		// A solid colour means any pixel equals color, including the centre pixel that shownColor
		// reads.
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static int shownColor(ImageView v) {
		// Reads pixel (4,4), the centre of the 8x8 images built by png, and assumes the view holds
		// a BitmapDrawable.
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(4, 4);
	}

	@Test
	public void firstOnlineStartReportsTheLaunchAndAppliesTheConfigsItGetsBack() throws Exception {
		server.adsCfg = "3-1-0-2";
		server.shareCfg = "1-30-3-50-2-4-6";
		server.appCfg = "2-1-http://share.example/app-1700000000";
		// Presets four offline starts and share counters of 3 and 2. The launch report must carry
		// them, and the offline count must be 0 afterwards.
		prefs.edit().putInt("App_Offline_Count", 4).putInt("Shared_Bestie", 3).putInt("Shared_Others", 2).commit();
		// Taken before the start so that lauch_time, a millisecond timestamp, can be checked to be
		// no earlier.
		long t0 = System.currentTimeMillis();

		start(true);

		// Exactly one launch is recorded because the server's launches were cleared before this
		// test.
		assertEquals(1, server.launches.size());
		Map<String, String> got = server.launches.get(0);
		assertEquals("4", got.get("off_count"));
		assertEquals("3-0-2", got.get("share_info"));
		assertEquals("1", got.get("ver_code"));
		assertEquals("1.0", got.get("ver_name"));
		// The id the app stored under this key must be the one it sent.
		assertEquals(prefs.getString("T3dU5iD", null), got.get("dev_uid"));
		assertTrue(Long.parseLong(got.get("lauch_time")) >= t0);
		assertEquals(android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL, got.get("dev_name"));
		assertNotNull(got.get("dev_fw"));
		assertNotNull(got.get("country"));
		assertEquals(server.adsCfg, prefs.getString("Ads_Config", null));
		assertEquals(server.shareCfg, prefs.getString("AppShare_Config", null));
		assertEquals(server.appCfg, prefs.getString("AppCfg_Config", null));
		assertEquals(0, prefs.getInt("App_Offline_Count", -1));
	}

	@Test
	public void newsBannerAndFeedTileShowTheDownloadedImagesAndOpenTheirLinks() throws Exception {
		server.addEntry("NEWS", "Bestie news", "http://news.example/today", "news-red.png", png(Color.RED));
		server.addEntry("FEED", "Bestie feed", "https://feed.example/tile", "feed-blue.png", png(Color.BLUE));
		ActivityController<AppMain> c = start(true);
		c.pause().resume(); // the user leaves the home screen and comes back
		AppMain home = c.get();

		assertTrue(home.findViewById(R.id.newsLayout).isShown());
		ImageView banner = home.findViewById(R.id.ivNewsPromo), tile = home.findViewById(R.id.vNewFeed);
		assertEquals(Color.RED, shownColor(banner));
		assertEquals(Color.BLUE, shownColor(tile));
		assertEquals("Bestie feed", ((TextView) home.findViewById(R.id.tvNewFeed)).getText().toString());
		banner.performClick();
		// getNextStartedActivity removes the intent it returns, so the following call sees the
		// tile's intent.
		assertEquals("http://news.example/today", shadowOf(app).getNextStartedActivity().getDataString());
		tile.performClick();
		assertEquals("https://feed.example/tile", shadowOf(app).getNextStartedActivity().getDataString());
		// An icon that the server doesn't hold is not downloaded, and the download says so.
		File missing = new File(app.getCacheDir(), "missing.png");
		assertFalse(ApiClient.downloadFile(ApiClient.apiHost + "/icons/missing.png", missing.getPath()));
		assertFalse(missing.exists());
	}

	Dialog newVersionDialogOnSeventhLaunch() throws Exception {
		// Six earlier launches are stored, so the coming start is the seventh.
		prefs.edit().putInt("App_Launch_Total", 6).commit();
		Dialog before = ShadowDialog.getLatestDialog();
		start(true);
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialogs are compared by identity. If the latest one is still the one from before the
		// start, no dialog opened and null is returned.
		return d == before ? null : d;
	}

	@Test
	public void seventhLaunchShowsTheNewVersionDialogOnlyWhenTheServerHoldsANewerOne() throws Exception {
		server.newestCode = 1; // the app's own version: nothing new
		server.notes = "Sharper selfies";
		server.link = "https://get.example/bestiecam";
		server.force = "0";
		// With newestCode equal to the app's ver_code of 1, no dialog appears.
		assertEquals(null, newVersionDialogOnSeventhLaunch());

		server.newestCode = 2;
		Dialog d = newVersionDialogOnSeventhLaunch();
		assertEquals("New version", ((TextView) d.findViewById(R.id.tvTitle)).getText().toString().trim());
		assertEquals("Sharper selfies", ((TextView) d.findViewById(R.id.tvMessage)).getText().toString());
		assertEquals("Later", ((TextView) d.findViewById(R.id.btNo)).getText().toString());
		TextView update = d.findViewById(R.id.btOK);
		assertEquals("Update", update.getText().toString());
		update.performClick();
		assertEquals(server.link, shadowOf(app).getNextStartedActivity().getDataString());

		server.force = "1";
		d = newVersionDialogOnSeventhLaunch();
		// With force set to "1", the close button is hidden and the No button reads Quit. Clicking
		// Quit finishes the home activity.
		assertEquals(View.GONE, d.findViewById(R.id.btClose).getVisibility());
		TextView quit = d.findViewById(R.id.btNo);
		assertEquals("Quit", quit.getText().toString());
		quit.performClick();
		assertTrue(AppMain.instance.isFinishing());
	}

	@Test
	public void serverUnreachableBreaksNothingAndOfflineStartsAreCounted() throws Exception {
		server.addEntry("NEWS", "Cached news", "http://news.example/cached", "cached-green.png", png(Color.GREEN));
		start(true); // the news list is fetched and cached
		String host = ApiClient.apiHost, appServer = ApiClient.appServer;
		// Binding port 0 gets a free port. Closing the socket at the end of the block leaves
		// nothing listening there, so every request to it fails.
		try (ServerSocket s = new ServerSocket(0)) {
			ApiClient.apiHost = ApiClient.appServer = "http://localhost:" + s.getLocalPort();
		}
		// The host fields are static, so they are restored in finally to keep later tests from
		// pointing at the dead port.
		try {
			AppMain home = start(true).get();
			assertTrue(home.findViewById(R.id.vFacyCam).isShown());
			// An online start whose server calls fail is not counted as an offline start.
			assertEquals(0, prefs.getInt("App_Offline_Count", -1));

			start(false);
			home = start(false).get();
			// After two starts with no network the count goes 0 to 1 to 2, and the server still
			// holds only the first start's launch.
			assertEquals(2, prefs.getInt("App_Offline_Count", -1));
			assertEquals(1, server.launches.size());
			// The cached news still shows after the failed fetch.
			assertEquals(Color.GREEN, shownColor(home.findViewById(R.id.ivNewsPromo)));
		} finally {
			ApiClient.apiHost = host;
			ApiClient.appServer = appServer;
		}
	}
}
