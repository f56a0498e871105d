// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the queued step that drops the renderer's input image (no texture to delete).
package app.gpu;

public class FrameOutput implements Runnable {
	public final FilterRenderer renderer;

	public FrameOutput(FilterRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void run() {
		renderer.image = null;
	}
}
