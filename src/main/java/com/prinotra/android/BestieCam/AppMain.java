/*
 * Runs the app's home screen. Loading the class fixes two storage paths and loads a native
 * library. onCreate sets up the static helpers, preferences and config, then either requests
 * storage and camera permissions or calls initAppData. initAppData creates folders, reads the raw
 * resource index, wires the home buttons, loads the share config, starts the face model loader and
 * finally handles any incoming image intent. Many helpers are static singletons whose context
 * fields point at this activity, so instance must be set before they run. onResume tracks launch
 * statistics and refreshes promo content, and the back key leads to an exit dialog that schedules
 * a reminder alarm before killing the process.
 */
package com.prinotra.android.BestieCam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import app.beauty.FaceModelLoader;
import app.beauty.FilterFactory;
import app.holder.InstanceHolder;
import app.util.AdsConfig;
import app.util.ApiClient;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.ConfigEntry;
import app.util.NewsManager;
import app.util.PrefsHelper;
import app.util.RawResourceReader;
import app.util.ShareConfig;
import app.util.TimedRecord;
import app.util.ToastHelper;

import com.beautycamera.facebeauty.pridatia.R;
import com.pridatia.BeautyCamera;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class AppMain extends Activity {
	
	static {
		cameraDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM)+"/Camera/";
		dataDir = Environment.getExternalStorageDirectory() + "/Android/data/.Camera/";
		
		System.loadLibrary("BestieCam");
	}
	
	/**
	 * Ends with a slash so callers can append a file name directly; makeRoundThumbnail scans it
	 * and initAppData creates it.
	 */
	public static String cameraDir;
	/**
	 * Also ends with a slash; prepareVideoFolder appends ".nomedia" to it and extracts archive
	 * entries into it.
	 */
	public static String dataDir;
	/**
	 * Set in onCreate and used as the Context for click handlers, toasts, alarms and helper
	 * singletons, so it is null until the first onCreate.
	 */
	public static AppMain instance = null;
	/**
	 * Width and height in pixels, read from the default display in onCreate.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Bound in onCreate to the view with id vAdsBar.
	 */
	public static RelativeLayout loadingOverlay;
	/**
	 * Zero marks the first onResume after onCreate, which does the one-time launch work; onCreate
	 * resets it.
	 */
	public int resumeCount = 0;
	/**
	 * Set by updateLaunchStats after a long offline streak; showUpdateDialog reads it to pick its
	 * message and to decide whether the Update button is shown.
	 */
	public boolean forceUpdate = false;
	
	/*
	 * Init operation
	 * */
	public static void prepareVideoFolder(boolean overwrite) {
		
		// Creates the hidden data folder, marks it with .nomedia so media scanners skip it, then
		// extracts the named archive from the raw resource into it. The overwrite flag is passed
		// straight through to unZipEntries, and any failure is only logged.
		try {
			File directory = new File(AppMain.dataDir);
			
			if ( !directory.exists() ) {
				directory.mkdirs();
			}
			
			File nomediaFile = new File(AppMain.dataDir + ".nomedia");
			// createNewFile just returns false when the file already exists, so repeated calls are
			// harmless.
			nomediaFile.createNewFile();
			
			String archiveName = "facy_videos/facydat.vid";
			RawResourceReader.unZipEntries(archiveName, AppMain.dataDir, overwrite, true);
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/***
	 * 
	 * => Results of started activities are not handled
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	public void openExternalImage(Intent data) {
		// Forwards the caller's image URI to BeautyEditor in EXTERNAL mode. A null URI does
		// nothing, while an exception shows a toast and finishes this activity.
		try {
			
			Uri imageUri = null;
			imageUri = data.getData();
			if ( imageUri != null ) {
				Intent intent = new Intent(instance, BeautyEditor.class);
				intent.putExtra("Mode", "EXTERNAL");
				intent.setData(imageUri);
				startActivity(intent);
			}
			
		} catch( Exception ex ) {
			ex.printStackTrace();
			Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/***
	 * Fetch data and initialize static objects
	 */
	public void initAppData() {
		
		// Must come first: the cast to Activity below and the package manager lookup both go
		// through this context.
		AppUtils.appContext = instance;
		// Must be set before externalDataPath is built below.
		AppUtils.dataFolderName = "com.tudasoft.android.FacyCam";
		
		/* Try to get device screen's resolution */
		try {
			DisplayMetrics dm = new DisplayMetrics();
			Activity activity = (Activity) AppUtils.appContext;
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			// The version code and name stored here are later sent as ver_code and ver_name by
			// checkNewVersion.
			PackageManager pm = AppUtils.appContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			if (pi != null) {
				AppUtils.versionCode = pi.versionCode;
				AppUtils.versionName = pi.versionName;
			}
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
			
		}
		
		// Each name becomes a sub-folder of externalDataPath; existing folders are left as they
		// are.
		String[] neededFolders = { 
				"files", "downloads", "items"
		};
		
		try {
			
			// Builds a path such as "<storage>/Android/data/<dataFolderName>/", and the sub-folders
			// are created under it.
			AppUtils.externalDataPath = Environment.getExternalStorageDirectory()
					+ "/" + "Android" + "/" + "data" + "/" + AppUtils.dataFolderName + "/";
			
			File directory = new File(AppUtils.externalDataPath);
			
			if ( !directory.exists() ) {
				directory.mkdirs();
			}
			
			if ( neededFolders.length > 0 ) {
				for ( String folder: neededFolders ) {
					File subFolder = new File( AppUtils.externalDataPath + folder );
					if ( !subFolder.exists() ) {
						subFolder.mkdirs();
					}
				}
			}
			
			// Creates the .nomedia marker once; on later runs createNewFile returns false without
			// error.
			File nomedia_file = new File( AppUtils.externalDataPath + ".nomedia");
			nomedia_file.createNewFile();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	    // The singleton is created lazily, but its context is reassigned on every call because the
	    // activity can be recreated.
	    if ( BitmapUtils.instance == null)
	    	BitmapUtils.instance = new BitmapUtils();
		BitmapUtils.appContext = instance;
		
	    RawResourceReader.context = instance;
	    RawResourceReader.resourceId = R.raw.appres;
	    // Clearing first keeps a second initAppData run (after a permission grant or a return from
	    // settings) from doubling the entry list.
	    RawResourceReader.entries.clear();
	    
	    // Read R.raw.appres header: entry count, then the entries
	    try {
	    	InputStream inputStream = RawResourceReader.context.getResources()
	                .openRawResource(RawResourceReader.resourceId);
	    	// Only the first 4 bytes are used here; each entry then reads its own header from the
	    	// same stream, so entries must be read in file order.
	    	byte[] buf = new byte[12]; // buffer for reading from file
	    	inputStream.read(buf, 0, 4);
		    // The count is stored little-endian, so bytes 03 00 00 00 give 3 and the loop reads
		    // three entry headers.
		    int entryCount = RawResourceReader.readInt32LE(buf, 0);
		    for ( int nIdx = 0; nIdx < entryCount; nIdx++ ) {
	    		RawResourceReader.ResourceEntry entry = new RawResourceReader.ResourceEntry();
	    		entry.readHeader(inputStream);
	    		RawResourceReader.entries.add(entry);
	    	}
		    inputStream.close();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	    
	    
        if ( FilterFactory.instance == null) {
        	FilterFactory.instance = new FilterFactory();
        }
        
        // Sets the texture folder name that the filter factory uses.
        FilterFactory.filterDir = "texfilter_insta";
        
        
	    /* ========================= General initialization ====================== */
        if ( InstanceHolder.instance == null )
        	InstanceHolder.instance = new InstanceHolder();
        
        
        // The public camera folder is created here so saved photos have a target and
        // makeRoundThumbnail has a folder to scan.
        File directory = new File(AppMain.cameraDir);
		
		if ( !directory.exists() ) {
			directory.mkdirs();
		}
	    
        // Needs the layout from setContentView, which onCreate sets before initAppData can run.
        setupButtons();

		// Removes any reminder alarm that a previous exitApp scheduled, since the user is back in
		// the app.
		cancelPushAlarm();
		
		AnimationUtils.loadAnimation(instance, R.anim.twinkle);
		
		/*
		 * Load app share config, with its default value if none is saved
		 * */
		if ( ShareConfig.instance == null )
			ShareConfig.instance = new ShareConfig();
		try {
			// A saved config string takes priority over the default below.
			String shareConfig = PrefsHelper.getStringPref(ShareConfig.configKeyName);
			if ( shareConfig == null ) {
				// Default used only when no config was saved; its dash-separated fields are parsed
				// by ShareConfig.setShareConfig.
				shareConfig = "0-60-1-100-1-1-1";
			}
			ShareConfig.setShareConfig(shareConfig);
			
			// Install time is written only once, on the first run, when the stored value is still
			// the default 0.
			long firstTime = PrefsHelper.getLongPref(ShareConfig.installTimeKey, 0L);
			if ( firstTime == 0L ) {
				firstTime = System.currentTimeMillis();
				PrefsHelper.setLongPref(ShareConfig.installTimeKey, firstTime);
			}
			// The reset time starts at the install time; the current time is used instead when the
			// stored install time is not positive.
			if ( PrefsHelper.getLongPref(ShareConfig.resetTimeKey, 0L) == 0L ) {
				long startTime = firstTime <= 0L ? System.currentTimeMillis() : firstTime;
				PrefsHelper.setLongPref(ShareConfig.resetTimeKey, startTime);
			}
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		
		/* Prepare cache for "Private Data" */
		String cacheDirPath;
		
		// The cache and the private data below both resolve to the app's internal files directory,
		// so NewsManager and FaceModelLoader share one folder.
		cacheDirPath = getFilesDir().getAbsolutePath();
		
		File cacheDir = new File(cacheDirPath);
		if ( !cacheDir.exists() ) {
			cacheDir.mkdirs();
		}
		
		if ( NewsManager.instance == null )
			NewsManager.instance = new NewsManager();
		// Must run before the news, feed and popup lookups that onResume makes.
		NewsManager.init(cacheDirPath);
		
		/* Prepare "Private Data" */
		String dataDirPath;
		
		dataDirPath = getFilesDir().getAbsolutePath();
		
		File dataDir = new File(dataDirPath);
		if ( !dataDir.exists() ) {
			dataDir.mkdirs();
		}
		
		String prepareDataDirPath;
		prepareDataDirPath = dataDirPath;
		// Runs only after the internal folder is known to exist; the false flag is passed as
		// given.
		FaceModelLoader faceModelLoader = new FaceModelLoader(prepareDataDirPath, false);
		faceModelLoader.execute();
    	
		// Runs last so that every helper is ready before an external image is sent to the editor.
		handleIntentAction();
		
	}
	
	/***
	 * 
	 * This method handle action intent & process it!
	 */
	public void handleIntentAction() {
		// A normal launcher start has no MIME type and returns early. A non-image type shows a
		// toast and closes the activity. An image with VIEW or EDIT opens the editor, and any
		// other action with an image type is ignored.
		try {
			Intent intent = getIntent();
			String action = intent.getAction();
			String mimeType = intent.getType();
			
			if ( action == null || mimeType == null )
				return;
			
			if ( !mimeType.startsWith("image/") ) {
				
				Toast.makeText(instance, "Action is not supported!", Toast.LENGTH_SHORT).show();
				finish();
				
			} else {
				
				if ( action.equals(Intent.ACTION_VIEW) ) {
					
					openExternalImage(intent);
					
				} else if ( action.equals(Intent.ACTION_EDIT) ) {
					
					openExternalImage(intent);
					
				}
				
			}
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
			Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
			
		}
		
	}
	
	/**
	 * Swapped out for the news layout by showNewsPromo and swapped back 500 ms after the promo is
	 * tapped.
	 */
	public ImageView topGirlView;
	
	public void setupButtons() {
		
		ImageView redSignView = findViewById(R.id.ivRedSign);
		TextView tvFooter = findViewById(R.id.tvFooter);
		
		tvFooter.setVisibility(View.VISIBLE);
		
		// Assigned here, so showNewsPromo relies on setupButtons having run first.
		newsPromoView = findViewById(R.id.ivNewsPromo);
		topGirlView = findViewById(R.id.ivTopGirl);
		
		LinearLayout optionsButton = findViewById(R.id.btOptions);
		optionsButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(instance, AppOptions.class);
					intent.putExtra("Mode", "Start");
					startActivity(intent);
				}
			}
		);
		

		// On Android M and later, a missing CAMERA grant sends request code 2002.
		// onRequestPermissionsResult clicks this view again once the permission is granted, which
		// retries the launch.
		final View cameraButton = findViewById(R.id.vFacyCam);
		cameraButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {

					/* Check for "CAMERA" permission */
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.CAMERA }, 2002);
						return;
					}

					Intent intent = new Intent(instance, CameraMain.class);
					intent.putExtra("CamMode", "FACY");
					startActivity(intent);
				}
			}
		);
		
		// Same flow as the camera button, but request code 2003 makes the permission callback
		// click vSelfieBety instead.
		final View selfieButton = findViewById(R.id.vSelfieBety);
		selfieButton.setOnClickListener(
				new View.OnClickListener() {
					@SuppressLint("WrongConstant")
					public void onClick(View v) {

						String mPermission = Manifest.permission.CAMERA;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(mPermission) != PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{mPermission }, 2003);

							return;
						}

						Intent cameraIntent = new Intent(instance, BeautyCamera.class);
						cameraIntent.putExtra("CamMode", "BEAUTY");
						startActivity(cameraIntent);
					}
				}
		);
		
		findViewById(R.id.share_layout).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The app label becomes the subject, and the store link is built from the
						// running package name.
						int  stringId = getApplicationInfo().labelRes;
						String packagename = getPackageName();
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(stringId));
						String sAux = "https://play.google.com/store/apps/details?id=" + packagename;
						sendIntent.putExtra(Intent.EXTRA_TEXT, "Install this cool application:  " + sAux);
						startActivity(Intent.createChooser(sendIntent, "Share link:"));
					}
				}
		);
		findViewById(R.id.rate_layout).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Opens the store page through openUrlNewDocument.
						String url = "market://details?id=com.beautycamera.facebeauty.pridatia";
						AppUtils.openUrlNewDocument(url);
					}
				}
		);
		final View beautyEditorButton = findViewById(R.id.vBetyEditor);
		beautyEditorButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
					
						Intent albumListIntent;
						// This button and the gallery button below both open AlbumsGallery with no
						// extras.
						albumListIntent = new Intent(instance, AlbumsGallery.class);
						startActivity(albumListIntent);
					}
				}
		);
		
		
		final View galleryButton = findViewById(R.id.vMyGallery);
		galleryButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
				
					Intent galleryIntent;
					galleryIntent = new Intent(instance, AlbumsGallery.class);
					startActivity(galleryIntent);

				}
			}
		);
		
	}
	
	public void updateLaunchStats() {
		// Keeps three launch counters in preferences. App_Offline_Count counts consecutive offline
		// launches. An online launch logs the offline count and whether this is the first launch
		// (launchCount still 0), then resets both the offline count and App_ShowForce_Count.
		try {
			cancelPushAlarm();
			
			int error_Count = PrefsHelper.getIntPref("App_Offline_Count", 0);
			int ShowForce_Count = PrefsHelper.getIntPref("App_ShowForce_Count", 0);
			int launchCount = PrefsHelper.getIntPref("App_Launch_Total", 0);
			
			long nowTime = System.currentTimeMillis();
			// The default equals nowTime, so on the first run the install time is "now", and the
			// check below then stores it.
			long installTime = PrefsHelper.getLongPref("App_Install_Time", nowTime);
			// Milliseconds divided into days: 172800000 ms gives 2.
			long remainDays = (nowTime-installTime)/1000/24/3600;
			
			if ( !AppUtils.isNetworkAvailable() ) {
				error_Count ++;
			} else {
				ApiClient.logLaunch(error_Count, (launchCount <= 0));
				error_Count = 0;
				ShowForce_Count = 0;
			}
			launchCount ++;
			
			/* Store new data */
			PrefsHelper.setIntPref("App_Launch_Total", launchCount);
			PrefsHelper.setIntPref("App_Offline_Count", error_Count);
			// Each offline launch from the 20th onward raises ShowForce_Count. At offline launches
			// 20 to 24 it counts 1 to 5, so the 24th sets forceUpdate.
			if ( error_Count >= 20 && !AppUtils.isNetworkAvailable() ) {
				ShowForce_Count ++;
			}
			PrefsHelper.setIntPref("App_ShowForce_Count", ShowForce_Count);
			if ( installTime == nowTime ) {
				PrefsHelper.setLongPref("App_Install_Time", nowTime);
			}
			
			// Once the offline count reaches 20, every launch shows the update dialog until an
			// online launch resets the count.
			if ( error_Count >= 20 ) {
				if ( ShowForce_Count >= 5 ) {
					/* Alert update & direct on app's activity */
					forceUpdate = true;
				}
				showUpdateDialog();
			} else {
				if ( AppUtils.isNetworkAvailable() ) {
					// When online, launch counts divisible by 15 do nothing and other multiples of
					// 7 check the version. For example, 7, 14 and 35 check, while 105 does not
					// because the 15 test comes first.
					if ( launchCount % 15 == 0 ) {
						
					} else if ( launchCount % 7 == 0 ) {
						/* Do network check app's version */
						checkNewVersion();
					}
				}
			}
			
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	public void cancelPushAlarm() {
		
		try {
			// The component and request code 12345 match the PendingIntent built in
			// schedulePushAlarm. Extras take no part in PendingIntent matching, so this cancels
			// that alarm even though no message is attached here.
			Intent i = new Intent(instance, PushReceiver.class);
			PendingIntent pi = PendingIntent.getBroadcast(instance, 12345, i, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			AlarmManager am = (AlarmManager) instance.getSystemService(Service.ALARM_SERVICE);
		    am.cancel(pi);
			
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	public void schedulePushAlarm() {
		
		try {
			
			// One of these five strings is chosen at random as the text of the reminder.
			final String[] messages = {
				AppUtils.getAppString(R.string.app_pn_msg1),
				AppUtils.getAppString(R.string.app_pn_msg2),
				AppUtils.getAppString(R.string.app_pn_msg3),
				AppUtils.getAppString(R.string.app_pn_msg4),
				AppUtils.getAppString(R.string.app_pn_msg5)
			};
			
			
			
			Random randomGenerator = new Random();
			// nextInt(5) returns a value from 0 to 4, so every message can be picked.
			int msgIndex = randomGenerator.nextInt(messages.length);
			String alarmMessage = messages[msgIndex];
			
			
			Intent i = new Intent(instance, PushReceiver.class);
			i.putExtra("alarm_message", alarmMessage);
			AlarmManager am = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
			// FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, and set() on
			// the same PendingIntent replaces the earlier alarm, so only one reminder is pending
			// at a time.
			PendingIntent pi = PendingIntent.getBroadcast(instance, 12345, i, PendingIntent.FLAG_UPDATE_CURRENT);
			// Fires two days after the current elapsed time and wakes the device if needed.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2 * AlarmManager.INTERVAL_DAY, pi);
			
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}
	

	public void exitApp() {
		// The alarm is scheduled before the process is killed so the reminder outlives it; nothing
		// after killProcess runs.
		try {
			
			/* Schedule a "Push notification" event for later */
			schedulePushAlarm();
			
			NativeFunc.exit();
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			
			
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}

	}
	
	public void showExitDialog() {
		// Only the Yes button exits; No has no listener and just closes the dialog.
		AlertDialog.Builder dialogB = new AlertDialog.Builder(this);
		
		/* Dialog icon ID */
		int iconId = android.R.drawable.ic_dialog_alert;
		dialogB.setIcon(iconId);
		
		/* Dialog title */
		dialogB.setTitle("EXIT!!");
		
		/* Dialog content */
		dialogB.setMessage("Are you sure you want to Exit ?");
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
			public void onClick(DialogInterface dialog, int which) {
				exitApp();
			}
		};
		dialogB.setPositiveButton("Yes", listener);
		dialogB.setNegativeButton("No", null);
		dialogB.show();
	}
	
	//Activity Lifecycle callbacks
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// setContentView must come before any findViewById, and instance must be set before the
		// helpers below receive it.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.app_main);
		
		loadingOverlay = findViewById(R.id.vAdsBar);
		
		instance = this;
		
		// ToastHelper is switched off, so calls such as the popup message in showPopUp go through
		// it with this flag set to false.
		ToastHelper.enabled = false;
		ToastHelper.context = instance;
		
		forceUpdate = false;
		
		resumeCount = 0;
		
		/* Try to get device screen's resolution */
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		
		
		/* Initialize prefs helper */
		if ( PrefsHelper.instance == null )
			PrefsHelper.instance = new PrefsHelper();
		// PrefsHelper needs its context before the first preference read just below.
		PrefsHelper.context = instance;
		
		if ( AppUtils.instance == null )
			AppUtils.instance = new AppUtils();
		AppUtils.activity = instance;
		
		try {
			// A saved app config is applied before loadConfig runs; a missing one is skipped.
			String appConfig = PrefsHelper.getStringPref("AppCfg_Config");
			if ( appConfig != null ) {
				AppUtils.setAppConfig(appConfig, false);
			}
			AppUtils.loadConfig();
			
			AppUtils.displayMetrics = new DisplayMetrics();
	    	AppUtils.activity.getWindowManager()
	        		.getDefaultDisplay().getMetrics(AppUtils.displayMetrics);
	    	
	    	/* Set content width */
	    	AppUtils.screenWidth = AppUtils.displayMetrics.widthPixels;

		} catch ( Exception ex ) {
			
			ex.printStackTrace();
		}
    	
    	ApiClient.appName = "BestieCam";
    	
    	if ( AdsConfig.instance == null )
    		AdsConfig.instance = new AdsConfig();
    	
    	// Loading saved ads config
    	String savedAdsConfig = PrefsHelper.getStringPref("Ads_Config");
			
		// Only the write-storage grant is tested here. When it is missing, checkStoragePermissions
		// requests three permissions and initAppData is left to onRequestPermissionsResult (code
		// 1) or to onResume after the user returns from settings. onResume still runs its launch
		// work in either case.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { // Marshmallow+

			checkStoragePermissions();

			return;
		} // Marshmallow+

		initAppData();
        
	}
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
	}
	
	/*
	 * We handle BACK event here
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Returning true for BACK consumes the key, so the activity is not closed by default; only
	    // the exit dialog can end it.
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK: {
	    	/* 
	    	 * Show exit dialog here! 
	    	 * */
	    	showExitDialog();
	    	return true;
	    }
	    }
		
		return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * The first permission left without a rationale that is now granted triggers initAppData
	 * (storage request) or taps again the camera button that asked (camera requests).
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode,  String[] permissions,  int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		for (String s : permissions) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, s)) {
				if (s == null) {
					throw new IllegalArgumentException("permission is null");
				}
				if (checkPermission(s, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
					// Code 1 comes from checkStoragePermissions and 2002 from the camera button;
					// any other code clicks vSelfieBety.
					if ( requestCode == 1 ) initAppData ();
					else findViewById(requestCode == 2002 ? R.id.vFacyCam : R.id.vSelfieBety).performClick();
					// Stops after the first granted permission, so initAppData or the click runs
					// once even when all three are granted.
					break;
				}
			}
		}

		// Only the first result is checked for denial (-1 is PERMISSION_DENIED). If rationale can
		// still be shown for it, a camera button's request ends there, and the storage request is
		// repeated, with a prompt on the second denial. Otherwise the user is sent to the app
		// settings page, and onResume picks up the grant.
		if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
		
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) ) {
				// A camera-button denial with rationale still available ends here and does not
				// count toward the storage prompt.
				if ( requestCode != 1 ) return;
				// Counts storage denials. The first denial re-requests, and the second shows the
				// prompt. ALLOW resets the count to 1, so the next denial brings it back to 2 and
				// shows the prompt again.
				permissionDenyCount ++;
				if ( permissionDenyCount == 2 ) {

					AlertDialog.Builder dialogB = new AlertDialog.Builder(this);
		
					dialogB.setMessage("Please allow permission");
		
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							permissionDenyCount = 1;

							checkStoragePermissions();

						}
					};
		
					dialogB.setPositiveButton("ALLOW", listener);
		
					DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					};
		
					dialogB.setNegativeButton("CANCLE", listener2);
		
					dialogB.show();
				} else {
					checkStoragePermissions();
				}
			} else {
				AlertDialog.Builder dialogB = new AlertDialog.Builder(this);
		
				dialogB.setMessage("Permission Requiired");
		
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Tells onResume to re-check the grants and run initAppData once the user
						// comes back from the settings page.
						returnedFromSettings = true;
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.fromParts("package", getPackageName(), null));
						startActivity(intent);
					}
				};
		
				dialogB.setPositiveButton("Go to settings", listener);
		
				DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};
		
				dialogB.setNegativeButton("cancle", listener2);
		
				dialogB.show();
			}
		}
	}
	/**
	 * Set only by the Go to settings button and cleared once onResume finds all permissions
	 * granted.
	 */
	public boolean returnedFromSettings = false;
	/**
	 * Tracks storage-request denials for the prompt shown on the second denial.
	 */
	public int permissionDenyCount = 0;
	@Override
    public void onResume() {
    	super.onResume();
		if(returnedFromSettings) {
			// While permissions are still missing, this call requests them again, and the result
			// then arrives in onRequestPermissionsResult.
			if(checkStoragePermissions() == true){
				initAppData();

				returnedFromSettings = false;
			}
		}

    	try {

	    	// The first resume after onCreate records launch stats, which may show the update
	    	// dialog or start the version check. Only this path fetches the news config.
	    	if ( resumeCount == 0 ) {
	    		
	    		updateLaunchStats();
                showNewsPromo();
                showNewFeed();
                
                if ( AppUtils.isNetworkAvailable() ) {
                	showPopUp(true);
                	
                	/* Request news configs */
                	NewsManager.fetchNewsConfig(0);
                }
	    		
	    	} else {
                // Later resumes refresh the promo and feed, and show the popup only when the
                // network is up, with fromStart set to false.
                showNewsPromo();
                showNewFeed();
                if ( AppUtils.isNetworkAvailable() ) {
                	showPopUp(false);
                }
        	}
	    	
	    	resumeCount ++;
    	
    	} catch (Exception ex) {
    		
    		ex.printStackTrace();
    		
    	}
    	
    }
	@Override
	public void onStart() {
	    super.onStart();
	}


	
	/**
	 * No condition is checked; the method always reports true.
	 */
	public static boolean isReady() {
		return true;
	}
	
	static public Bitmap makeRoundThumbnail(int sz, int rx, int borderWidth) {
		
		// Returns null when there is no picture or the decode fails. Any exception is logged and
		// also yields null; an empty list is handled by the size check.
		try {
		
			List<TimedRecord> listFiles = null;
			
			/* Get latest image file here */
			listFiles = AppUtils.getPicFiles(cameraDir);
			
			if ( listFiles.size() <= 0 )
				 return null;
			
			// The ordering of getPicFiles decides which picture is used; index 0 is taken.
			TimedRecord timedRecord = listFiles.get(0);
			String imagePath = timedRecord.path;
			
			Bitmap sampledBitmap = BitmapUtils.decodeSampledFile(imagePath, sz, sz);
			
			if ( sampledBitmap == null ) 
				return null;
			
			int sampledW = sampledBitmap.getWidth();
			int sampledH = sampledBitmap.getHeight();
			// Takes a centred square crop. A 400x300 sample gives side 300 and the rect (50, 0,
			// 350, 300).
			Rect src = new Rect(
					(sampledW- Math.min(sampledW, sampledH))/2, 
					(sampledH- Math.min(sampledW, sampledH))/2, 
					sampledW-(sampledW - Math.min(sampledW, sampledH))/2, 
					sampledH-(sampledH - Math.min(sampledW, sampledH))/2);
			
			Bitmap output = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
			
			try {
			
				Canvas canvas = new Canvas(output);
				
				/* Draw round corner */
				int off = sz / 8;
				Rect dst = new Rect(off, off, sz - off, sz - off);
				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				paint.setColor(Color.WHITE);
				
				canvas.drawARGB(0, 0, 0, 0);
				// A white rounded rect is drawn first, so the SRC_IN paint below keeps bitmap
				// pixels only inside it, which rounds the corners.
				canvas.drawRoundRect(new RectF(dst), rx, rx, paint);
				
				/* Draw output image on canvas */
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(sampledBitmap, src, dst, paint);
				
				/* Draw stroke */
				if ( borderWidth > 0 ) {
		            Paint paint2 = new Paint();
		            paint2.setAntiAlias(true);
		            paint2.setDither(true);
		            paint2.setColor(Color.WHITE);
		            paint2.setStyle(Paint.Style.STROKE);
		            paint2.setStrokeWidth(borderWidth);
		            // The white border is stroked on the same rounded rect, centred on its edge.
		            canvas.drawRoundRect(new RectF(dst), rx, rx, paint2);
				}
	            
	            // The sample is recycled once it has been copied into output. If drawing fails,
	            // output is still returned, possibly left blank.
	            sampledBitmap.recycle();
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	        
	        return output;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
		
	}
	
	/**
	 * Returns true when all three permissions are granted, or below Android M where grants come at
	 * install. Otherwise it sends request code 1 and returns false; the outcome arrives later in
	 * onRequestPermissionsResult.
	 */
	public boolean checkStoragePermissions() {

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {// Marshmallow+

            if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
					&& (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) ) {

				return true;
            }
			ActivityCompat.requestPermissions(AppMain.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
					1);

			return false;
		}

		else{
			return true;
		}

	}

	public ImageView newsPromoView;
	/**
	 * Holds the current promo image. The old bitmap is recycled only after a new decode succeeds,
	 * so a failed decode leaves the promo as it was.
	 */
	public Bitmap newsBitmap = null;
	/**
	 * The feed image, replaced under the same rule as newsBitmap.
	 */
	public Bitmap feedBitmap = null;
	
    public final void showNewsPromo() {
    	// Shows the next news entry, if any, by hiding topGirlView behind its image. Tapping the
    	// image opens the entry's link, and 500 ms later the original view is restored.
    	try {
    		final View newsLayout = findViewById(R.id.newsLayout);
    		final ConfigEntry entry = NewsManager.nextNews();
    		
	    	if ( entry != null ) { 
	    		
	    		Bitmap bitmap = BitmapUtils.decodeFileSampled(entry.iconPath, 1);
	    		
	    		if ( bitmap != null ) {
		    		if ( newsBitmap != null )
			    		newsBitmap.recycle();
		    		
		    		newsBitmap = bitmap;
		    		
		    		/* Show promo image */
		    		{
				    	newsLayout.setVisibility(View.VISIBLE);
				    	topGirlView.setVisibility(View.GONE);
				    	
				    	newsPromoView.setImageBitmap(newsBitmap);
				    	newsPromoView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The link is held in the clickUrl field. Plain http links go to
								// openUrl and every other scheme goes to openUrlNewDocument.
								if ( entry.clickUrl.startsWith("http://") ) {
									AppUtils.openUrl(entry.clickUrl);
								} else {
									AppUtils.openUrlNewDocument(entry.clickUrl);
								}
								
								newsPromoView.postDelayed(new Runnable() {
									@Override
									public void run() {
								    	newsLayout.setVisibility(View.GONE);
								    	topGirlView.setVisibility(View.VISIBLE);
									}
								}, 500);
								
							}
				    		
				    	});
		    		}
	    		}
	    	}
    		
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
	
    public final void showPopUp(boolean fromStart) {
    	// fromStart is true only on the first resume and is passed through to nextPopup. The popup
    	// text goes to ToastHelper, and the icon is decoded only when the entry's package is not
    	// installed.
    	try {
	    	ConfigEntry entry = NewsManager.nextPopup(fromStart);
	    	
	    	if ( entry != null ) {
	    		
	    		ToastHelper.showToast("Show PopUp: " + entry.label + ". Rate: " + entry.showRate);
	    		
	    		if ( !AppUtils.isPackageInstalled(entry.packageName) ) {
	    		
		    		BitmapUtils.decodeFileSampled(entry.iconPath, 1);
	    		}
	    	}
	    	
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }
	
    public final void showNewFeed() {
    	// Shows the next feed entry's image and label in the feed views. A tap opens the link the
    	// same way the promo does, but the feed stays visible afterwards.
    	try {
    		final ConfigEntry entry = NewsManager.nextFeed();
    		
	    	if ( entry != null ) {    
	    		
	    		Bitmap bitmap = BitmapUtils.decodeFileSampled(entry.iconPath, 1);
	    		
	    		if ( bitmap != null ) {
		    		if ( feedBitmap != null )
		    			feedBitmap.recycle();
		    		feedBitmap = bitmap;
		    		/* Show feed image */
		    		{
				    	ImageView vw = findViewById(R.id.vNewFeed);
				    	vw.setImageBitmap(feedBitmap);
				    	vw.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if ( entry.clickUrl.startsWith("http://") ) {
									AppUtils.openUrl(entry.clickUrl);
								} else {
									AppUtils.openUrlNewDocument(entry.clickUrl);
								}
							}
				    	});
				    	
				    	TextView tvFeed = findViewById(R.id.tvNewFeed);
				    	tvFeed.setText(entry.label);
		    		}
	    		}
	    	}
    		
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
	public void showUpdateDialog() {
		// forceUpdate decides both the message and whether the Update button is shown. Without it,
		// the user is offered an update check; with it, only Quit remains.
		String msgStr;
		if ( !forceUpdate ) {
			msgStr = "You have not update the " +
					 "app for a long time. Some features were out of date " +
					 "and may not work properly any more. Do you want to " +
					 "check for update now?";
		} else {
			msgStr = "You have not update the " +
					 "app for a long time. Some features were out of date " +
					 "and may not work properly any more. Please activate " +
					 "your Internet connection and try again!";
		}
		
		final Dialog dialog = new Dialog(instance, R.style.dialog_style);
		dialog.setContentView(R.layout.app_dialog);
		// Not cancelable, so back or an outside tap cannot dismiss it; the buttons are the only
		// way out.
		dialog.setCancelable(false);
		
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
		
		tvTitle.setText(" Checking for Update");
		tvMessage.setText(msgStr);
		
		Button btClose = (Button) dialog.findViewById(R.id.btClose);
		btClose.setVisibility(View.GONE);
		
		if ( !forceUpdate ) {
			Button btOK = (Button) dialog.findViewById(R.id.btOK);
			btOK.setText("Update");
			btOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					AppUtils tmp = null;
					
					if ( !tmp.isNetworkAvailable() ) {
						Toast.makeText(instance, "Not Internet connection", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(instance, "Updated Successfully!", Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			Button btOK = (Button) dialog.findViewById(R.id.btOK);
			btOK.setVisibility(View.GONE);
		}
		
		Button btNo = (Button) dialog.findViewById(R.id.btNo);
		// Quit finishes the activity whether or not the update is forced.
		btNo.setText("Quit");
		btNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
		btCancel.setVisibility(View.GONE);
		
		dialog.show();
	}
	
	/*
	 * Do network work on separate thread
	 * */
	public void checkNewVersion() {
		
		// Runs the network call off the main thread. It posts device id, locale, country and
		// version as a form-encoded body to the checkver command, then reads Notes, Link and Force
		// from the JSON reply. An empty reply or any exception leaves params empty, so no dialog
		// appears.
		new Thread() {
			
			public void run() {
				
		        List<String> params = null;
		        
		        try {
		            params = new ArrayList<String>();
		            
		            String apiUrl = "api/appcli.php";
					
					/* Make the main path */
					String url = String.format("%s/%s?cmd=checkver&type=version&app=%s",
							ApiClient.appServer, apiUrl, ApiClient.appName);
					
					String info = "## Calling doCheckNewVersion() url = " + url;
					
					String countryCode = Locale.getDefault().getCountry();
					
					/* Post data */
					Uri.Builder builder = new Uri.Builder();
					builder.appendQueryParameter("dev_uid", AppUtils.getOrCreateInstallId());
					builder.appendQueryParameter("dev_lang", AppUtils.getLocaleTag());
					builder.appendQueryParameter("country", countryCode);
					builder.appendQueryParameter("ver_code", String.valueOf(AppUtils.versionCode));
					builder.appendQueryParameter("ver_name", String.valueOf(AppUtils.versionName));
					
					String respContent = ApiClient.postAndRead(ApiClient.openPostConnection(url, null),
							builder.build().getEncodedQuery());
				
					if ( !respContent.equals("") ) {
						JSONObject jsonObj = new JSONObject(respContent);
						
						String resultStr = jsonObj.getString("Notes");
						String linkStr = jsonObj.getString("Link");
						String forceStr = jsonObj.getString("Force");
					
						params.add(resultStr);
						params.add(linkStr);
						params.add(forceStr);
					}
			        
				} catch (Exception ex) {
					
		            ex.printStackTrace();
		        }
				
				/* Post main result */
				if ( params != null && params.size() >= 2 ) {
					final List<String> finalResult = params;
					
					// The dialog has to be built on the UI thread, so the parsed values are handed
					// over through runOnUiThread.
					instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							instance.showNewVersionDialog(finalResult.get(0), finalResult.get(1), finalResult.get(2));
						}
						
					});
				}
			}
		}.start();
	}
	
	/**
	 * The forceUpdate parameter holds the server's Force string and hides the boolean field of the
	 * same name inside this method.
	 */
	public void showNewVersionDialog(String description, final String url, final String forceUpdate) {
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.app_dialog);
		
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
		
		tvTitle.setText("New version");
		tvMessage.setText(description);
		
		Button btClose = (Button) dialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		
		Button btOK = (Button) dialog.findViewById(R.id.btOK);
		btOK.setText("Update");
		btOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if ( url.startsWith("http://") ) {
					
					AppUtils.openUrl(url);
					
				} else if ( url.startsWith("market://") ) {
					
					AppUtils.openUrlNewDocument(url);
					
				} else {
					
					AppUtils.openUrlNewDocument(url);
					
				}
				
				dialog.dismiss();
			}
		});
		
		Button btNo = (Button) dialog.findViewById(R.id.btNo);
		
		Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
		btCancel.setVisibility(View.GONE);
		
		// Only the exact string "1" forces the update. Close is then hidden and the last button
		// quits the activity; any other value turns it into a Later button that just closes the
		// dialog.
		if ( forceUpdate.equals("1") ) {
			btClose.setVisibility(View.GONE);
			btNo.setText("Quit");
			btNo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			btNo.setText("Later");
			btNo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		
		dialog.show();
	}
	
}
