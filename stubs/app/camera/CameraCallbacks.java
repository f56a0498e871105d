// Stand-in for the GPU camera facade (OpenGL, not runnable under Robolectric): holds the GL view and the renderer, hands camera frames to the renderer unfiltered.
package app.camera;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import app.gpu.FilterRenderer;
import app.gpu.ImageFilter;

public class CameraCallbacks {
	public Context context;
	public GLSurfaceView surfaceView = null;
	public FilterRenderer filterRenderer;
	public ImageFilter filter;

	public CameraCallbacks(Context context) {
		this.context = context;
		this.filter = new ImageFilter();
		this.filterRenderer = new FilterRenderer();
	}

	public void setFilter(ImageFilter filter) {
		this.filter = filter;
		filterRenderer.runOnDraw(new FilterRenderer.FilterBinding(filterRenderer, filter));
		if (surfaceView != null)
			surfaceView.requestRender();
	}

	/** degrees is the clockwise turn the frames need; flipH/flipV mirror them. */
	public void onCameraStarted(Camera camera, int degrees, boolean flipH, boolean flipV) {
		if (surfaceView != null)
			surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		filterRenderer.rotation = degrees;
		filterRenderer.flipH = flipH;
		filterRenderer.flipV = flipV;
		camera.setPreviewCallback(filterRenderer);
	}

	public void onCameraReleasing(Camera camera) {
		camera.setPreviewCallback(null);
	}
}
