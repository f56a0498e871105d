// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the live-preview renderer and camera facade; it keeps the current filter and the bypass flag, draws nothing.
package camera.gl;

import android.opengl.GLSurfaceView;

import app.camera.CameraCallbacks;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FilterRenderer extends CameraCallbacks implements GLSurfaceView.Renderer {

	/** The current filter, and bypass to show the frame unfiltered. */
	public static class Pipeline {
		public GpuFilter filter = null;
		public boolean bypass = false;
	}

	public Pipeline pipeline = new Pipeline();

	public FilterRenderer() {
		super(null);
	}

	/** The previous filter is released; filter may be null (no filter). */
	public void setFilter(GpuFilter filter) {
		if (pipeline.filter != null)
			pipeline.filter.release();
		pipeline.filter = filter;
	}

	public void release() {
		setFilter((GpuFilter) null);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (pipeline.filter != null)
			pipeline.filter.init(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
