// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the skin-smoothing beauty filter; it keeps its level and whitening and draws nothing.
package camera.gl;

public class BaseFilter extends GpuFilter {
	public int beautyLevel;
	public int whiten = 0;

	public BaseFilter(int beautyLevel) {
		this.beautyLevel = beautyLevel;
	}

	public void setWhiten(int whiten) {
		this.whiten = whiten;
	}
}
