// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): a chain of filters run one after the other; it only keeps the list.
package app.gpu;

import java.util.List;

public class FilterGroup extends ImageFilter {
	public List<ImageFilter> filters;

	public FilterGroup(List<ImageFilter> filters) {
		this.filters = filters;
	}
}
