// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the Inkwell preset filter; it keeps its textures and draws nothing.
package app.gpu.preset;

import android.graphics.Bitmap;

import app.gpu.ImageFilter;

import java.util.List;

public class InkwellFilter extends ImageFilter {
	public List<Bitmap> textures;

	public InkwellFilter(List<Bitmap> textures) {
		this.textures = textures;
	}
}
