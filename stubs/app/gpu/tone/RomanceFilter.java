// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the Romance tone filter; it draws nothing.
package app.gpu.tone;

import app.gpu.ImageFilter;

public class RomanceFilter extends ImageFilter {

	public RomanceFilter() {
	}
}
