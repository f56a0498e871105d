/*
 * Opens and configures one hardware camera for a live preview. The constructor picks a camera id,
 * preferring a front-facing one. setUpCamera then opens that camera, fits the preview and picture
 * sizes to the screen, asks for NV21 frames and continuous-picture focus when offered, applies the
 * display rotation, reports the camera to the callbacks and starts the preview. The camera field
 * stays null until setUpCamera succeeds, so enableShutterSound, hasFlash, releaseCamera and
 * restartPreviewDelayed depend on it having run. Most methods catch and print their failures,
 * leaving a default result or the earlier state.
 */
package app.beauty;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.prinotra.android.BestieCam.AppMain;

import app.camera.CameraCallbacks;

import java.util.List;

public class CameraController {
	/**
	 * Null until setUpCamera opens a camera, and set back to null once releaseCamera has released
	 * it.
	 */
	public Camera camera;
	/**
	 * Id passed to Camera.open and Camera.getCameraInfo; the facing and orientation queries all
	 * read this id rather than the open camera object.
	 */
	public int cameraId = 0;
	public Activity activity;
	public CameraCallbacks callbacks = null;
	/**
	 * Degrees last passed to setDisplayOrientation by setUpCamera.
	 */
	public int displayOrientation = 0;
	/**
	 * The size the parameters actually hold after choosePreviewSize, read back in setUpCamera.
	 */
	public Camera.Size previewSize;

	/**
	 * The loop selects the supported size whose ratio is closest to the preview's; the first listed
	 * wins a tie. An empty list leaves bestSize null, so setPictureSize throws, the exception is
	 * caught here, and the picture size stays as it was.
	 */
	public void setPictureSizeFor(Camera.Parameters parameters, int width, int height) {
		// Sorting the two sides makes portrait and landscape requests give the same ratio:
		// 1080x1920 and 1920x1080 both target 1920/1080, about 1.78.
		float longSide = width > height ? width : height;
		float shortSide = width > height ? height : width;
		try {
			float targetRatio = longSide / shortSide;
			List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
			Camera.Size bestSize = null;
			float bestDiff = Float.MAX_VALUE;
			for (Camera.Size size : supportedPictureSizes) {
				float diff = Math.abs(targetRatio - ((float) size.width / size.height));
				if (bestSize == null || diff < bestDiff) {
					bestSize = size;
					bestDiff = diff;
				}
			}
			parameters.setPictureSize(bestSize.width, bestSize.height);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefers the first front-facing camera. If there is none, or the query throws, it
	 * keeps camera 0.
	 */
	public CameraController(Activity activity, CameraCallbacks cameraCallbacks) {
		this.activity = activity;
		this.callbacks = cameraCallbacks;
		this.cameraId = 0;
		try {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					this.cameraId = i;
					break;
				}
			}
		} catch (Exception e) {
			this.cameraId = 0;
			e.printStackTrace();
		}
	}

	/**
	 * Takes the width and height in either order and tries up to four steps. Only sizes that are
	 * not larger than the target on both sides qualify. First it looks among those within 0.1 of
	 * the target ratio for the height nearest the short side. Next it takes the nearest height at
	 * any ratio, then the camera's preferred video preview size, and last the requested sides
	 * themselves. Ties keep the earlier listed size, since the comparison is strict.
	 */
	public static void choosePreviewSize(Camera.Parameters parameters, int width, int height) {
		int maxSide = width > height ? width : height;
		int minSide = width > height ? height : width;
		try {
			double targetRatio = (double) maxSide / minSide;
			List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
			Camera.Size bestSize = null;
			double bestDiff = Double.MAX_VALUE;
			for (Camera.Size size : supportedPreviewSizes) {
				if (size.width <= maxSide || size.height <= minSide) {
					// For 1080x1920, the sizes 1920x1080 and 1280x720 both have a ratio of about
					// 1.78; their height gaps are 0 and 360, so 1920x1080 is kept. 1440x1080
					// (ratio 1.33) fails the 0.1 ratio test.
					if (Math.abs(((double) size.width / size.height) - targetRatio) <= 0.1d && Math.abs(size.height - minSide) < bestDiff) {
						bestDiff = Math.abs(size.height - minSide);
						bestSize = size;
					}
				}
			}
			if (bestSize == null) {
				bestDiff = Double.MAX_VALUE;
				for (Camera.Size size : supportedPreviewSizes) {
					// Same size filter as the first pass, written as its negation; here any ratio
					// is accepted.
					if (!(size.width > maxSide && size.height > minSide)) {
						if (Math.abs(size.height - minSide) < bestDiff) {
							bestDiff = Math.abs(size.height - minSide);
							bestSize = size;
						}
					}
				}
			}
			if (bestSize != null) {
				parameters.setPreviewSize(bestSize.width, bestSize.height);
				return;
			}
			// Reached only when no size passed either filter, for example when the list is empty.
			Camera.Size preferredPreviewSizeForVideo = parameters.getPreferredPreviewSizeForVideo();
			if (preferredPreviewSizeForVideo != null) {
				parameters.setPreviewSize(preferredPreviewSizeForVideo.width, preferredPreviewSizeForVideo.height);
				return;
			}
			parameters.setPreviewSize(maxSide, minSide);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void enableShutterSound(boolean z) {
		try {
			this.camera.enableShutterSound(z);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the flag from CameraInfo for cameraId, so it works before a camera is opened; any
	 * failure reports false.
	 */
	public boolean canDisableShutterSound() {
		try {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(this.cameraId, cameraInfo);
			return cameraInfo.canDisableShutterSound;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean hasFlash() {
		boolean z = false;
		try {
			// True when a camera is open and its parameters list any flash modes at all; the
			// contents of the list are not checked.
			if (!(this.camera == null || this.camera.getParameters() == null || this.camera.getParameters().getSupportedFlashModes() == null)) {
				z = true;
			}
			return z;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void releaseCamera() {
		// The callbacks are told first, while the camera is still valid; the field is cleared only
		// if release does not throw.
		this.callbacks.onCameraReleasing(this.camera);
		try {
			this.camera.release();
			this.camera = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the facing of cameraId and returns false if the lookup fails.
	 */
	public boolean isFrontFacing() {
		boolean z = false;
		try {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(this.cameraId, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				z = true;
			}
			return z;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Turns the display rotation constant (0..3) into degrees, then adds it for the front camera,
	 * turned back against the mirror, or subtracts it for the back one. Back sensor 90 with the
	 * screen at 90 gives 0. Front sensor 270 gives 90 with the screen at 0, and 0 at 90.
	 */
	public int getDisplayOrientation() {
		try {
			int rotation = this.activity.getWindowManager().getDefaultDisplay().getRotation();
			int i = 0;
			if (rotation != 0) {
				if (rotation != 1) {
					if (rotation != 2) {
						if (rotation == 3) {
							i = 270;
						}
					} else {
						i = 180;
					}
				} else {
					i = 90;
				}
			}
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(this.cameraId, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return (360 - (cameraInfo.orientation + i) % 360) % 360;
			}
			return ((cameraInfo.orientation - i) + 360) % 360;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Uses the same rotation steps as getDisplayOrientation, but the front-camera sum is not
	 * mirrored back. Front sensor 270 with the screen at 0 gives 270 here but 90 there. The back
	 * camera uses the same formula in both methods, so sensor 90 at screen 0 gives 90.
	 */
	public int getImageOrientation() {
		try {
			int rotation = this.activity.getWindowManager().getDefaultDisplay().getRotation();
			int i = 0;
			if (rotation != 0) {
				if (rotation != 1) {
					if (rotation != 2) {
						if (rotation == 3) {
							i = 270;
						}
					} else {
						i = 180;
					}
				} else {
					i = 90;
				}
			}
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(this.cameraId, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				rotation = (cameraInfo.orientation + i) % 360;
			} else {
				rotation = ((cameraInfo.orientation - i) + 360) % 360;
			}
			try {
				AppMain.isReady();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rotation;
		} catch (Exception e2) {
			e2.printStackTrace();
			return 0;
		}
	}

	public void setUpCamera() {
		try {
			// If opening throws, the catch below leaves camera as it was and nothing else is
			// configured.
			this.camera = Camera.open(this.cameraId);
			if (this.camera == null) {
				// Falls back to the default camera when the chosen id gives null.
				this.camera = Camera.open();
			}
			DisplayMetrics displayMetrics = new DisplayMetrics();
			this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			Camera.Parameters parameters = this.camera.getParameters();
			// The preview is fitted to the screen's pixel size and then read back, so the picture
			// size below matches the preview's ratio, not the screen's.
			choosePreviewSize(parameters, displayMetrics.widthPixels, displayMetrics.heightPixels);
			previewSize = parameters.getPreviewSize();
			setPictureSizeFor(parameters, previewSize.width, previewSize.height);
			parameters.setPreviewFormat(ImageFormat.NV21);
			List<String> supportedFocusModes = parameters.getSupportedFocusModes();
			if (supportedFocusModes.contains("continuous-picture")) {
				parameters.setFocusMode("continuous-picture");
			}
			// All changes are made on one Parameters copy and take effect only here, before the
			// orientation is set and the preview starts.
			this.camera.setParameters(parameters);
			this.displayOrientation = getDisplayOrientation();
			this.camera.setDisplayOrientation(this.displayOrientation);
			// The callbacks get the camera, image orientation and facing before startPreview, with
			// false as the last flag.
			this.callbacks.onCameraStarted(this.camera, getImageOrientation(), isFrontFacing(), false);
			this.camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static check of every camera's CameraInfo for the given facing constant; unlike the instance
	 * methods, it does not catch exceptions.
	 */
	public static boolean hasCameraFacing(int facing) {
		int numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int found = -1;
		for (int id = 0; id < numberOfCameras; id++) {
			Camera.getCameraInfo(id, cameraInfo);
			if (cameraInfo.facing == facing) {
				found = id;
				break;
			}
		}
		return found != -1;
	}

	/**
	 * new Handler() binds to the calling thread's looper, so this must be called from a thread
	 * that has one.
	 */
	public void restartPreviewDelayed(int delayMs) {
		Handler handler = new Handler();
		Runnable r1 = new Runnable() {
			@Override
			public void run() {
				try {
					// Runs on the handler's thread after the delay and needs camera to be non-null
					// by then, or the exception is caught and printed.
					CameraController.this.camera.startPreview();
					GLSurfaceView glView = CameraController.this.callbacks.surfaceView;
					if (glView != null) {
						glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		handler.postDelayed(r1, delayMs);
	}
}
