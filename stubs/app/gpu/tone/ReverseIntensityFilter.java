// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the skin filter by level; it keeps the level and draws nothing.
package app.gpu.tone;

import app.gpu.ImageFilter;

public class ReverseIntensityFilter extends ImageFilter {
	public int level;

	public ReverseIntensityFilter(int level) {
		this.level = level;
	}
}
