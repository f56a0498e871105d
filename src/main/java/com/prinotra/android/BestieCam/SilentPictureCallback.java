/*
 * Camera picture callback whose handler ignores the image bytes entirely.
 */
package com.prinotra.android.BestieCam;

import android.hardware.Camera;

public class SilentPictureCallback implements Camera.PictureCallback
{
	@Override
	public void onPictureTaken(byte[] b, Camera camera)
	{
	}
}
