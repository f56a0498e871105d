/*
 * Copies the face and eye detection models from the detect_model entries into modelDir on a
 * background thread, then points the native code at that folder. onPreExecute shows the shared
 * loading overlay on the UI thread. doInBackground extracts the three XML files and prepares the
 * video folder. onPostExecute hides the overlay and calls setCacheFolder.
 */
package app.beauty;

import android.os.AsyncTask;
import android.view.View;

import app.util.RawResourceReader;

import com.prinotra.android.BestieCam.AppMain;
import com.prinotra.android.BestieCam.NativeFunc;

import java.io.File;

public final class FaceModelLoader extends AsyncTask<Void, Integer, Boolean>
{
	public final String modelDir;
	public final boolean forceReload;

	public FaceModelLoader( String folder, boolean force )
	{
		super();

		modelDir = folder;
		forceReload = force;
	}

	//バックグランド処理
	@Override
	public Boolean doInBackground( Void... unused )
	{
		boolean result = true;

		try
		{
			String model = modelDir + "/frontalface.xml";
			String leye = modelDir + "/left_eye.xml";
			String reye = modelDir + "/right_eye.xml";

			// Only frontalface.xml is checked. If it exists, the eye files are not extracted again
			// unless forceReload asks for all three.
			if( !new File( model ).exists() || forceReload )
			{

				RawResourceReader.extractEntry("detect_model/frontalface.xml", model);
				RawResourceReader.extractEntry("detect_model/left_eye.xml", leye);
				RawResourceReader.extractEntry("detect_model/right_eye.xml", reye);
			}

			AppMain.prepareVideoFolder( forceReload );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			// An exception from extraction or from prepareVideoFolder makes the result false.
			result = false;
		}

		return Boolean.valueOf( result );
	}

	@Override
	public void onPostExecute( Boolean result )
	{
		AppMain.loadingOverlay.setVisibility( View.GONE );

		NativeFunc.setCacheFolder( modelDir );
	}

	@Override
	public void onPreExecute()
	{
		AppMain.loadingOverlay.setVisibility( View.VISIBLE );
	}
}
