// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): texture coordinates for a turned and mirrored quad.
package camera.gl;

public class GeometryUtils {

	/**
	 * Texture coordinates (x, y with y = 0 at the image top) for the quad corners bottom-left,
	 * bottom-right, top-left, top-right, so that the image shows mirrored as asked in its own axes
	 * and then turned rotationDeg clockwise (a multiple of 90, negative allowed).
	 */
	public static float[] buildCoords(int rotationDeg, boolean flipH, boolean flipV) {
		float[] corners = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
		float[] coords = new float[8];
		int turns = ((rotationDeg / 90) % 4 + 4) % 4;
		for (int i = 0; i < 8; i += 2) {
			float x = corners[i];
			float y = corners[i + 1];
			// undo one clockwise quarter turn per step: (x, y) -> (y, 1 - x)
			for (int t = 0; t < turns; t++) {
				float oldX = x;
				x = y;
				y = 1f - oldX;
			}
			coords[i] = flipH ? 1f - x : x;
			coords[i + 1] = flipV ? 1f - y : y;
		}
		return coords;
	}
}
