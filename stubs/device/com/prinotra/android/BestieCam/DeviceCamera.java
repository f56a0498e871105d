// Stand-in for the device's cameras (android.hardware.Camera, through Robolectric's ShadowCamera): a front
// camera 0 (no flash) and a back camera 1 (flash off/on/auto); takePicture stops the preview as a device does
// and hands the JPEG bytes of the picture it was given. pom.xml compiles stubs/device with the tests, since it
// extends Robolectric, which is on the test classpath only; the tests and the README's start (StartApp)
// register it with @Config(shadows = DeviceCamera.class) and call install(picture).
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	static byte[] jpeg = new byte[0];
	static final Set<Integer> opened = new HashSet<>();

	@RealObject Camera realCamera;

	/** Registers the two cameras and takes picture as what the lens sees. */
	public static void install(Bitmap picture) {
		Camera.CameraInfo front = new Camera.CameraInfo(), back = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		front.canDisableShutterSound = true;
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		back.canDisableShutterSound = true;
		ShadowCamera.addCameraInfo(0, front);
		ShadowCamera.addCameraInfo(1, back);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		jpeg = out.toByteArray();
		opened.clear();
	}

	@Implementation
	protected static Camera open(int cameraId) {
		Camera camera = ShadowCamera.open(cameraId);
		Camera.Parameters params = camera.getParameters(); // kept per camera id from its first opening
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			params.remove("flash-mode-values");
			params.remove("flash-mode");
		} else if (opened.add(cameraId)) {
			((ShadowParameters) Shadow.extract(params)).setSupportedFlashModes("off", "on", "auto");
			params.setFlashMode("off");
		}
		return camera;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
		// Callbacks run at once, inside this call; on a device they arrive later on the opening
		// thread's looper.
		stopPreview();
		if (shutter != null)
			shutter.onShutter();
		if (raw != null)
			raw.onPictureTaken(null, realCamera);
		if (jpegCallback != null)
			jpegCallback.onPictureTaken(jpeg.clone(), realCamera);
	}
}
