// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the Antique tone filter; it draws nothing.
package app.gpu.tone;

import app.gpu.ImageFilter;

public class AntiqueFilter extends ImageFilter {

	public AntiqueFilter() {
	}
}
