// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the Latte tone filter; it draws nothing.
package app.gpu.tone;

import app.gpu.ImageFilter;

public class LatteFilter extends ImageFilter {

	public LatteFilter() {
	}
}
