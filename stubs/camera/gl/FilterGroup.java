// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): a chain of filters run one after the other; init/release reach every filter in it.
package camera.gl;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class FilterGroup extends GpuFilter {
	public List<GpuFilter> items = new ArrayList<GpuFilter>();
	public FloatBuffer vertexBuffer = null;

	@Override
	public void init(int width, int height) {
		super.init(width, height);
		for (GpuFilter item : items)
			item.init(width, height);
	}

	@Override
	public void release() {
		super.release();
		for (GpuFilter item : items)
			item.release();
	}
}
