// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the Cool tone filter; it draws nothing.
package app.gpu.tone;

import app.gpu.ImageFilter;

public class CoolFilter extends ImageFilter {

	public CoolFilter() {
	}
}
