package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers that share one application context. appContext must be set before
 * isPackageInstalled, openUrl or openUrlNewDocument is called.
 */
public class AppUtils2 {

    public static Context appContext;
    public static String defaultValue = "";
    public static boolean enabled = true;
    public static String externalDataPath = "";
    public static String placeholder = "";
    public static int counter = 0;

    static {
        // Built once when the class loads. The trailing slash lets a package name be appended
        // directly.
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory());
        sb.append("/Android/data/");
        externalDataPath = sb.toString();
    }

    /**
     * Returns true once the chooser has been started. Any exception, including one from building
     * the content URI, is logged and gives false.
     */
    public static boolean shareImage(Activity act, String pathFile) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            Uri uri = FileProvider.getUriForFile(act, "com.beautycamera.facebeauty.pridatia.fileProvider", new File(pathFile));
            share.putExtra(Intent.EXTRA_STREAM, uri);
            act.startActivity(Intent.createChooser(share, "Share Using"));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * A package that is not installed throws NameNotFoundException, which is caught and reported
     * as false.
     */
    public static boolean isPackageInstalled(String pkg) {
        try {
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(pkg, 0);
            return pi != null && pi.versionCode > 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Started from the application context. A failure such as no matching handler is only logged,
     * and the caller is not told.
     */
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
            // FLAG_ACTIVITY_NEW_DOCUMENT makes the target open as its own entry in recents.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            appContext.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Current time in milliseconds since the epoch. It returns 0 only if an exception is thrown.
     */
    public static long getTimestamp() {
        try {
            return ((java.sql.Timestamp) new java.sql.Timestamp(Calendar.getInstance().getTime().getTime())).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void shareToInstagram(Activity activity, String posterPath) {
        try {
            PackageManager localPackageManager = activity.getPackageManager();
            // A null launch intent means Instagram is not installed, so a toast is shown and
            // nothing is shared.
            Intent app = localPackageManager.getLaunchIntentForPackage("com.instagram.android");
            if (app != null) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.setPackage("com.instagram.android");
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
            public int compare(Object arg0, Object arg1) {
                return ((String) arg0).compareTo((String) arg1);
            }
        });
        return response;
    }

    public static String getLocaleTag() {
        try {
            Locale loc = Locale.getDefault();
            // For US English this gives "en-eng-USA", the same as the fallback. getISO3Language
            // and getISO3Country throw when there is no three-letter code, which falls through to
            // that fallback.
            return String.format("%s-%s-%s", new Object[]{loc.getLanguage(), loc.getISO3Language(), loc.getISO3Country()});
        } catch (Exception e) {
            e.printStackTrace();
            return "en-eng-USA";
        }
    }

    /**
     * The ID is generated once and stored under the pref key, and later calls return the stored
     * value. The class lock keeps two first calls from creating different IDs.
     */
    public synchronized static String getOrCreateInstallId() {
        String id;
        synchronized (AppUtils2.class) {
            id = PrefsHelper.getStringPref("T3dU5iD");
            if (id == null || id == "") {
                id = UUID.randomUUID().toString();
                PrefsHelper.setStringPref("T3dU5iD", id);
            }
        }
        return id;
    }
}
