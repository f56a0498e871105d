// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the Nostalgia tone filter; it draws nothing.
package app.gpu.tone;

import app.gpu.ImageFilter;

public class NostalgiaFilter extends ImageFilter {

	public NostalgiaFilter() {
	}
}
