// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the plain filter every other filter extends; it draws nothing and images pass through unfiltered.
package app.gpu;

public class ImageFilter {

	public ImageFilter() {
	}
}
