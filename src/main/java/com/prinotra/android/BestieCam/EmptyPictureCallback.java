/*
 * Camera picture callback that ignores the delivered image bytes.
 */
package com.prinotra.android.BestieCam;

import android.hardware.Camera;

public class EmptyPictureCallback implements Camera.PictureCallback
{
	@Override
	public void onPictureTaken(byte[] b, Camera camera)
	{
	}
}
