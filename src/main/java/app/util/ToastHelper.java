/*
 * Shows a short toast with the given text, only while enabled is true; context must be set first.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper 
{
    public static boolean enabled;
    public static Context context;
    
	public static void showToast(final String toastText)
	{
		if (enabled) {
			Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
		}
	}
}
