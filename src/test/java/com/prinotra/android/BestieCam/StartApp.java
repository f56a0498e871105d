/*
 * A runnable scenario rather than a check, since it asserts nothing. Class setup starts AppServer
 * on this machine, points both server properties at it and fills in its config fields. The test
 * then adds two entries, launches the activity that the manifest names with the DeviceCamera
 * shadow fed a picture, and waits for loading to finish and the news list to fill. It then pauses
 * and resumes, prints the visible views and saves a screenshot. The server lives in a static
 * field, shared by the class-level start and stop.
 */
package com.prinotra.android.BestieCam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.NewsManager;
import appserver.AppServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import app.media.MediaProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: starts the app server's stand-in on this machine (a news entry, a feed entry,
 * the app's own version, configs) and runs the launcher activity that the manifest names online
 * against it, as a user would; once the app has fetched the news list, the user leaves the home
 * screen and comes back. Prints what the home screen shows and writes its screenshot
 * (target/home-screen.png).
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceCamera.class)
public class StartApp {

	static AppServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new AppServer();
		// start returns the server's base URL, which both properties take before anything
		// launches.
		String url = server.start();
		System.setProperty("bestiecam.api_host", url);
		System.setProperty("bestiecam.app_server", url);
		server.adsCfg = "1-0-0-0";
		server.shareCfg = "0-60-1-100-1-1-1";
		server.appCfg = "1-0-" + url + "-0";
		server.newestCode = 1;
		server.notes = "BestieCam 1.0";
		server.link = url + "/download";
		System.out.println("App server stand-in at " + url);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static byte[] png(int color) {
		Bitmap icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		icon.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each entry icon is a 96 x 96 single-colour PNG; PNG is lossless, so the quality value
		// does not change the pixels.
		icon.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void start() throws Exception {
		String url = System.getProperty("bestiecam.api_host");
		server.addEntry("NEWS", "BestieCam news", url + "/news", "news.png", png(Color.rgb(240, 120, 160)));
		server.addEntry("FEED", "New filters", url + "/feed", "feed.png", png(Color.rgb(120, 160, 240)));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		// Registers MediaProvider under the "media" authority before the launch.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		DeviceCamera.install(BitmapFactory.decodeFile("target/test-data/astronaut.png")); // what the cameras see
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		Activity activity = controller.get();
		// Waits at most 200 x 25 ms, or 5 s, until the overlay has gone and the news list has
		// items, idling the main looper each time.
		for (int i = 0; i < 200 && (AppMain.loadingOverlay.isShown() || NewsManager.newsItems.isEmpty()); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Leaving the home screen and coming back; the idle runs whatever the resume posted.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Launches the server recorded: " + server.launches);

		View root = activity.getWindow().getDecorView();
		System.out.println("Home screen of " + launcher.getName() + ":");
		print(root);
		// The decor view is already laid out, so its size sets the screenshot size.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File file = new File("target/home-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void print(View view) {
		// A hidden view returns here, so none of its children are printed.
		if (!view.isShown())
			return;
		// Views with text print their text, other clickable views print as buttons, and groups are
		// walked either way.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  [" + name(view) + "] " + ((TextView) view).getText());
		else if (view.hasOnClickListeners())
			System.out.println("  [" + name(view) + "] (button)");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}

	private static String name(View view) {
		// Views without an id are named by their class instead.
		return view.getId() == View.NO_ID ? view.getClass().getSimpleName()
				: view.getResources().getResourceEntryName(view.getId());
	}
}
