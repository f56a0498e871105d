/*
 * Static helpers that share a few static fields: the static activity backs resource strings, asset
 * reading, dp conversion and network checks. loadConfig reads an encrypted JSON asset named by a
 * string resource, decrypts it with a key built by decodeKey, then decrypts each value into
 * config. Other helpers cover two-finger touch geometry, image listing and sharing, a single
 * tracked loading dialog, preference-backed app config and install ID, and small formatting tasks.
 * Most wrap their work in a catch that prints the exception and falls back to a default.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.beautycamera.facebeauty.pridatia.R;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import app.trace.DebugTrace;

public class AppUtils {

	public static AppUtils instance;
	
	/**
	 * getAppString, loadConfig, dpToPx and isNetworkAvailable read this; while it is null they
	 * fall back to "App", an empty config, displayMetrics and false.
	 */
	public static Activity activity;
	
	public static DisplayMetrics displayMetrics;
	public static int screenWidth = 0;
	
	/**
	 * Filled by loadConfig, which replaces it with an empty object first, so a failed load leaves
	 * it empty or partly filled.
	 */
	public static JSONObject config;
	
	public static void loadConfig()
	{
		try
		{
			config = new JSONObject();
			// The asset name comes from a string resource, and the file is opened from the data
			// folder of the assets.
			String file = getAppString(R.string.k_KeysFile);
			
			InputStream is = activity.getResources().getAssets().open("data/" + file);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			String json = new String(buffer);
	        
	        // The whole file text goes through XxteaCipher.decryptHex with the type 2 key from
	        // decodeKey, and the result must parse as a JSON object.
	        json = XxteaCipher.decryptHex(json, decodeKey(getAppString(R.string.k_ProductID), 2));
	        JSONObject info = new JSONObject(json);
	        
	        Iterator keys = info.keys();
	        while (keys.hasNext())
	        {
	        	String key = keys.next().toString();
	        	String val = info.getString(key);
	        	// Each value is decrypted again with the type 1 key rather than the type 2 key,
	        	// while the keys are stored as read.
	        	config.put(key, XxteaCipher.decryptHex(val, decodeKey(getAppString(R.string.k_ProductID), 1)));
	        }
		}
		catch(Exception e){ e.printStackTrace(); }
	}
	
	public static int dpToPx(float dp) 
	{
		float px = 1;
		try
		{
			int dpi = activity.getResources().getDisplayMetrics().densityDpi;
			// Scales by density relative to 160 dpi: 10 dp at 480 dpi gives 3 × 10 = 30 px.
			px = (dpi / 160f) * dp;
		}
		catch(Exception e){ e.printStackTrace(); 
		
			// If the activity lookup fails, TypedValue with the stored displayMetrics is tried; if
			// that fails too, px stays 1.
			try 
			{ px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics); }
			catch(Exception e2){}
		}
	    return (int)px;
	}
	
	public static int parseIntSafe(String str)
	{
		try
    	{ return Integer.parseInt(str); }
    	catch(Exception e){ e.printStackTrace(); }
    	// Null, empty or non-numeric input gives 0, which callers can't tell apart from a real 0.
    	return 0;
	}
	
	public static String getAppString(int res)
	{
		try
		{ return activity.getString(res); }
		catch(Exception e){ e.printStackTrace(); }
		// Returned when the activity is unset or the resource is missing.
		return "App";
	}

	
	/**
	 * Only one loading dialog is tracked: showLoading replaces it and hideLoading dismisses and
	 * clears it.
	 */
	public static Dialog loadingDialog;
	public static void hideLoading()
	{
		try
		{
			if (loadingDialog != null)
				loadingDialog.dismiss();
			loadingDialog = null;
		}
		catch(Exception e){ e.printStackTrace(); }
	}
	
	public static void showLoading(Context context)
	{
		try
		{
			// A tracked dialog that is no longer showing is replaced without a dismiss call.
			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.dismiss();

			loadingDialog = new Dialog(context, R.style.dialog_style);
			loadingDialog.setContentView(R.layout.loading_dialog);
			// Not cancelable, so the user can't close it; hideLoading must be called.
			loadingDialog.setCancelable(false);
			loadingDialog.show(); // Show it
		}
		catch(Exception e){ e.printStackTrace(); }
	}
	
	public static boolean isNetworkAvailable() 
	{
		try
		{
		    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		    if (connectivityManager == null) return false;
		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    if (activeNetworkInfo == null) return false;
		    return activeNetworkInfo.isConnected();
		}
		catch(Exception ex){}
		return false;
	}

	/**
	 * Requires at least four dash-separated fields, and only a server-sourced config is persisted
	 * under "AppCfg_Config".
	 */
	public static void setAppConfig(String cfg, boolean fromServer)
	{
		synchronized (AppUtils.class)
        {
			synchronized (AppUtils.class)
	        {
				String message = "# setAppConfig cfg = " + cfg;
	        	try
	        	{
	        		
	        		String parts[] = cfg.split("-");
	            	if (parts == null || parts.length < 4) return;
	            	
	            	message = "App cfg: ";
	            	for (int i = 0; i < parts.length; i++)
	            		message  += String.format("m%d = %s, ", i, parts[i]);
	            	
	            	int version = parseIntSafe(parts[0]);
	            	int noti = parseIntSafe(parts[1]);
	            	String shareLink = parts[2];
	            	String updateTime = parts[3];
	            	
	            	try
	        		{
	        			long tmpUpdateTime = Long.parseLong(updateTime);
	        		}
	        		catch(Exception e){ e.printStackTrace(); }
	            	
	        		if (fromServer)
	        		{
	        			String key = "AppCfg_Config";
	            		PrefsHelper.setStringPref(key, cfg);
	        		}
				}
	        	catch(Exception e){ e.printStackTrace(); }
	        }
        }
	}
	
	public static float getPointerDistance(MotionEvent event) 
	{
        // The event must carry at least two pointers, or getX(1) throws.
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }
	
	public static float pointDistance(float x1, float y1, float x2, float y2) 
	{
        double x = x1 - x2;
        double y = y1 - y2;
        return (float)Math.sqrt(x * x + y * y);
    }
	
	public static float getRotationAngle(MotionEvent event) 
	{
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        // atan2 gives the angle of the line from pointer 1 to pointer 0 in the range -180 to 180
        // degrees: dx 0 and dy 10 give 90.
        double radians = Math.atan2(delta_y, delta_x);
        return (float)Math.toDegrees(radians);
    }
	
	public static void getMidpoint(PointF point, MotionEvent event) 
	{
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

	// Builds a key by substituting characters of the selected extra key with the given key's characters
	public static String decodeKey(String key, int type)
	{
		// Each character of key is looked up here, and its position picks the character of the
		// extra key to replace.
		String keyChars = getAppString(R.string.k_ValidChar);
		String keyOr = "";
		// Types 1, 2 and 3 select an extra key. Any other type leaves keyOr empty, and the modulo
		// below then fails on a nonempty key. A key character missing from keyChars gives -1, and
		// charAt throws.
		if (type == 1) keyOr = getAppString(R.string.k_ExtraKey1);
		if (type == 2) keyOr = getAppString(R.string.k_ExtraKey2);
		if (type == 3) keyOr = getAppString(R.string.k_ExtraKey3);
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			int order = keyChars.indexOf(c);
			// Example: if c sits at position 7 and keyOr has 5 characters, position 2 of keyOr is
			// chosen, and every copy of that character becomes c.
			char curChar = keyOr.charAt(order % keyOr.length());
			keyOr = keyOr.replace(curChar, c);
		}
		
		// Type 1 passes keyOr first and key second to DebugTrace.a; types 2 and 3 pass them the
		// other way round.
		if (type == 1) keyOr = DebugTrace.a(keyOr, key);
		if (type == 2) keyOr = DebugTrace.a(key, keyOr);
		if (type == 3) keyOr = DebugTrace.a(key, keyOr);
		return keyOr;
	}
	
	public static String md5(String s) 
	{
        try 
		{
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            BigInteger number = new BigInteger(1, messageDigest);
            // Pads to twice the digest length in hex digits, which is 32 for MD5, so leading zero
            // bytes keep their zeros.
            return String.format("%0" + (messageDigest.length << 1) + "x", number);
        } 
		catch (Exception e) {}
        // On failure a value built from "DT-" and the current time is returned instead of a hash.
        return DebugTrace.a("DT-").append(System.currentTimeMillis()).toString();
    }
	
	public static List<TimedRecord> getPicFiles(String picDir)
	{
		ArrayList<TimedRecord> list = new ArrayList<TimedRecord>();
		
		try 
		{
			File dir = new File(picDir);
			if (dir.exists() && dir.isDirectory())
			{
				File[] files = dir.listFiles(new FileFilter()
				{
					public boolean accept(File f)
					{
						String path = f.getAbsolutePath();
						// Only lowercase extensions match, so ".PNG" or ".JPG" files are left out.
						return (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg"));
					}
				});
				for (File file : files) 
				{
					list.add(new TimedRecord(file.getAbsolutePath(), file.lastModified()));
				}
			}
			
			Collections.sort(list);
		}
		catch(Exception e){ e.printStackTrace(); }
		
		return list;
	}
	
	public static void setBrightness(Activity theApp, float brightness)
	{
		try
		{
			int nowBrightnessValue = Settings.System.getInt(
				theApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS
			);
			// Only ever raises brightness. The system setting, 0 to 255, is scaled to 0–1 and
			// compared: at 102, which is 0.4, a request of 0.6 applies but 0.3 doesn't.
			if (nowBrightnessValue / 255f < brightness)
			{
				Window window = theApp.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = brightness;
				theApp.getWindow().setAttributes(lp);
			}
		}
		catch(Exception e){ e.printStackTrace(); }
	}

    /**
     * The application context the helpers below share. appContext must be set before
     * isPackageInstalled, openUrl or openUrlNewDocument is called.
     */
    public static Context appContext;
    public static String dataFolderName = "";
    public static boolean enabled = true;
    /**
     * Set once at class load to the external storage root followed by /Android/data/.
     */
    public static String externalDataPath = "";
    public static String versionName = "";
    public static int versionCode = 0;

    static {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory());
        sb.append("/Android/data/");
        externalDataPath = sb.toString();
    }

    public static boolean shareImage(Activity act, String pathFile) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            // The authority must match a FileProvider declared for the app, and the file must lie
            // in a path it exposes, or getUriForFile throws and false is returned.
            Uri uri = FileProvider.getUriForFile(act, "com.beautycamera.facebeauty.pridatia.fileProvider", new File(pathFile));
            share.putExtra(Intent.EXTRA_STREAM, uri);
            act.startActivity(Intent.createChooser(share, "Share Using"));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static boolean isPackageInstalled(String pkg) {
        try {
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(pkg, 0);
            // Any failure, including a package that isn't installed, gives false.
            return pi != null && pi.versionCode > 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static void openUrl(String url) {
        try {
            appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void openUrlNewDocument(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            appContext.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static long getTimestamp() {
        try {
            return new java.sql.Timestamp(Calendar.getInstance().getTime().getTime()).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void shareToInstagram(Activity activity, String posterPath) {
        try {
            PackageManager localPackageManager = activity.getPackageManager();
            // A null launch intent means Instagram isn't installed, and a toast is shown instead
            // of sharing.
            Intent app = localPackageManager.getLaunchIntentForPackage("com.instagram.android");
            if (app != null) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.setPackage("com.instagram.android");
                // The stream URI comes from BitmapUtils.getMediaUri, which returns null when the
                // file is neither indexed nor present.
                share.putExtra(Intent.EXTRA_STREAM, BitmapUtils.getMediaUri(activity, new File(posterPath)));
                activity.startActivity(share);
                return;
            }
            Toast.makeText(activity, "Instagram not found! Please check and install it.", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Names beginning with "." are left out. The rest are sorted in natural String order, which is
     * case-sensitive, so "B" sorts before "a". A folder that can't be listed gives an empty list.
     */
    public static List<String> listFileNames(String path) {
        ArrayList<String> response = new ArrayList();
        File[] files = new File(path).listFiles();
        for (File f : files != null ? files : new File[0]) {
            String name = f.getName();
            if (!name.startsWith(".") && !name.startsWith("..")) {
                response.add(name);
            }
        }
        Collections.sort(response, new Comparator() {
            public int compare(Object first, Object second) {
                return ((String) first).compareTo((String) second);
            }
        });
        return response;
    }

    public static String getLocaleTag() {
        try {
            Locale loc = Locale.getDefault();
            // Example: a US English locale gives "en-eng-USA", which is also the fallback.
            return String.format("%s-%s-%s", new Object[]{loc.getLanguage(), loc.getISO3Language(), loc.getISO3Country()});
        } catch (Exception e) {
            e.printStackTrace();
            return "en-eng-USA";
        }
    }

    /**
     * A random UUID is created once and stored under a preference key, so later calls return the
     * same ID.
     */
    public synchronized static String getOrCreateInstallId() {
        String id;
        synchronized (AppUtils.class) {
            id = PrefsHelper.getStringPref("T3dU5iD");
            if (id == null || id == "") {
                id = UUID.randomUUID().toString();
                PrefsHelper.setStringPref("T3dU5iD", id);
            }
        }
        return id;
    }

}
