/*
 * Thin static wrappers over the app's private SharedPreferences file "AppPrefSave" for string, int
 * and long values. context must be assigned before any call; each method catches its own
 * exceptions, so a missing context shows only as a printed stack trace and a fallback result.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper
{
	public static PrefsHelper instance;
    public static Context context;

    /**
     * Returns null both for a missing key and on failure.
     */
    public static String getStringPref(final String key)
    {
        try {
            return context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE).getString(key, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
	public static void setIntPref(final String key, int value)
	{
		try {
			SharedPreferences.Editor edit = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE).edit();
			edit.putInt(key, value);
			// commit writes synchronously, so the value is stored when the call returns.
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setStringPref(final String key, String value)
	{
		try {
			SharedPreferences.Editor edit = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE).edit();
			edit.putString(key, value);
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setLongPref(final String key, long value)
	{
		try {
			SharedPreferences.Editor edit = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE).edit();
			edit.putLong(key, value);
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns defVal for a missing key, but 0 if the lookup throws.
	 */
	public static int getIntPref(final String key, final int defVal)
	{
		try {
			return context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE).getInt(key, defVal);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Same fallbacks as getIntPref; NewsManager keeps its last reload time here.
	 */
	public static long getLongPref(final String key, final long defVal)
	{
		try {
			return context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE).getLong(key, defVal);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
