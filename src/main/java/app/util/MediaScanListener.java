/*
 * When a media scan finishes with a URI, deletes that URI's entry through the shared AppUtils
 * activity.
 */
package app.util;

import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener
{		
	@Override
	public void onScanCompleted(String path, Uri uri) 
	{
		if (uri != null)
			AppUtils.activity.getContentResolver().delete(uri, null, null);
	}
}
