/*
 * Robolectric tests that start the launcher activity AppMain again and again, online or offline,
 * and check the counters it keeps in the "AppPrefSave" preferences. They also cover the update
 * dialog that appears after many offline starts, the exit dialog, and the reminder alarm with the
 * notification its receiver posts. Each test sets the network with online before calling start,
 * because the counts and dialogs it then asserts depend on that state at launch. start clears
 * recorded dialogs and builds a new AppMain, and pref reads a counter back.
 */
package com.prinotra.android.BestieCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.beautycamera.facebeauty.pridatia.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;

/** Job 4: launch accounting and the offline update dialog, the exit dialog and the reminder. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAccountingTest {
	static {
		// An online start posts to the app's servers: a closed port on this machine instead.
		System.setProperty("bestiecam.api_host", "http://localhost:9");
		// These properties are set when the class loads, so they are in place before any test
		// builds AppMain.
		System.setProperty("bestiecam.app_server", "http://localhost:9");
	}
	/**
	 * The Robolectric application for the current test, set in grant before each test.
	 */
	Application app;

	@Before
	public void grant() {
		app = RuntimeEnvironment.getApplication();
		// Grants storage and camera before any launch, so the activity starts with these
		// permissions already held.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
	}

	void online(boolean on) {
		// A null active network reads as offline; a connected Wi-Fi NetworkInfo reads as online.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
	}

	AppMain start() {
		// Clears dialogs recorded by earlier starts; without this, getLatestDialog could return
		// the previous start's dialog and assertNull would fail.
		ShadowDialog.reset();
		return Robolectric.buildActivity(AppMain.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	int pref(String key) {
		// The -1 default tells a missing key apart from a stored 0.
		return app.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE).getInt(key, -1);
	}

	@Test
	public void offlineStartsLeadToTheUpdateDialogThenItsForcedFormAndOnlineResets() {
		online(false);
		AppMain home = null;
		// Each offline start raises App_Offline_Count by one, so the n-th start must read n.
		for (int n = 1; n <= 24; n++) {
			home = start();
			assertEquals(n, pref("App_Offline_Count"));
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Starts 1 to 19 show no dialog; starts 20 to 24 each show the update dialog, five in
			// all.
			if (n < 20) {
				assertNull(dialog);
				continue;
			}
			assertTrue(dialog.isShowing());
			assertEquals(" Checking for Update", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
			// From the fifth such start on (the 24th offline one) only Quit is left.
			assertEquals(n < 24 ? View.VISIBLE : View.GONE, dialog.findViewById(R.id.btOK).getVisibility());
			assertEquals("Quit", ((Button) dialog.findViewById(R.id.btNo)).getText().toString());
		}
		// Quit on the 24th start's dialog, the one with only Quit left, must finish the activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.btNo).performClick();
		assertTrue(home.isFinishing());

		// A single online start clears both offline counters to 0, while App_Launch_Total counts
		// every start: 24 offline plus 1 online gives 25.
		online(true);
		start();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, pref("App_Offline_Count"));
		assertEquals(0, pref("App_ShowForce_Count"));
		assertEquals(25, pref("App_Launch_Total"));
	}

	@Test
	public void backExitsWithAReminderThatANewStartCancels() throws Exception {
		// Runtime permissions (>= 23), no notification channel (< 26), PendingIntents without a
		// mutability flag (< 31): the target SDK this code was written for.
		int target = app.getApplicationInfo().targetSdkVersion;
		assertTrue(target >= 23 && target <= 25);
		online(false);
		AppMain home = start();
		// A true return means AppMain handles Back itself and shows a confirmation instead of
		// finishing at once.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to Exit ?",
				((TextView) exit.findViewById(android.R.id.message)).getText().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted, so finish and the process kill have happened before they are
		// asserted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// INTERVAL_DAY is 86,400,000 ms, so the alarm must fire about 172,800,000 ms after now,
		// within 1 s.
		assertEquals(SystemClock.elapsedRealtime() + 2 * AlarmManager.INTERVAL_DAY, alarm.triggerAtTime, 1000);
		// The reminder text travels as the "alarm_message" extra and must be one of the five
		// app_pn_msg strings.
		String message = shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarm_message");
		assertTrue(Arrays.asList(app.getResources().getString(R.string.app_pn_msg1),
				app.getResources().getString(R.string.app_pn_msg2), app.getResources().getString(R.string.app_pn_msg3),
				app.getResources().getString(R.string.app_pn_msg4), app.getResources().getString(R.string.app_pn_msg5))
				.contains(message));
		start();
		// The next start cancels the pending reminder, leaving no scheduled alarm.
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		// The reminder when it fires; a broadcast without the message posts nothing.
		ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
		app.sendBroadcast(new Intent(app, PushReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications.size());
		// Sending the saved PendingIntent delivers the broadcast with its message, which now
		// yields one notification.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals(message, shown.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		// Tapping the notification must open AppMain as an activity.
		assertEquals(AppMain.class.getName(), open.getComponent().getClassName());
		assertTrue(shadowOf(shown.contentIntent).isActivity());
	}
}
