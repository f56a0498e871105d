// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the Warm preset filter; it keeps its textures and draws nothing.
package app.gpu.preset;

import android.graphics.Bitmap;

import app.gpu.ImageFilter;

import java.util.List;

public class WarmFilter extends ImageFilter {
	public List<Bitmap> textures;

	public WarmFilter(List<Bitmap> textures) {
		this.textures = textures;
	}
}
