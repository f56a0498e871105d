// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the GLSurfaceView renderer; it runs the queued steps and keeps the current filter, input image and camera frame, but draws nothing.
package app.gpu;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FilterRenderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {

	public interface SizeListener {
		void onSizeChanged(int width, int height);
	}

	/** The queued step that makes a filter the renderer's current one. */
	public static class FilterBinding implements Runnable {
		public final FilterRenderer renderer;
		public final ImageFilter filter;

		public FilterBinding(FilterRenderer renderer, ImageFilter filter) {
			this.renderer = renderer;
			this.filter = filter;
		}

		@Override
		public void run() {
			renderer.filter = filter;
		}
	}

	public ImageFilter filter = new ImageFilter();
	public Bitmap image = null;
	public byte[] frame = null;
	public int rotation = 0;
	public boolean flipH = false, flipV = false;
	public int outputWidth = 0, outputHeight = 0;
	public SizeListener sizeListener = null;
	public final LinkedList<Runnable> drawQueue = new LinkedList<Runnable>();

	public FilterRenderer() {
	}

	public void runOnDraw(Runnable runnable) {
		synchronized (drawQueue) {
			drawQueue.add(runnable);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		outputWidth = width;
		outputHeight = height;
		if (sizeListener != null)
			sizeListener.onSizeChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		synchronized (drawQueue) {
			while (!drawQueue.isEmpty())
				drawQueue.poll().run();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		frame = data;
	}
}
