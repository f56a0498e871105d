// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the base filter; init/release only record the output size and state, nothing is drawn.
package camera.gl;

public class GpuFilter {
	public boolean initialized = false;
	public int outputWidth = 0, outputHeight = 0;

	public void init(int width, int height) {
		outputWidth = width;
		outputHeight = height;
		initialized = true;
	}

	public void release() {
		initialized = false;
	}
}
