/*
 * Camera shutter callback that does nothing when the shutter fires.
 */
package com.prinotra.android.BestieCam;

import android.hardware.Camera;

public class EmptyShutterCallback implements Camera.ShutterCallback
{
	@Override
	public void onShutter()
	{
	}
}
