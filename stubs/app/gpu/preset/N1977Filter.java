// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the N1977 preset filter; it keeps its textures and draws nothing.
package app.gpu.preset;

import android.graphics.Bitmap;

import app.gpu.ImageFilter;

import java.util.List;

public class N1977Filter extends ImageFilter {
	public List<Bitmap> textures;

	public N1977Filter(List<Bitmap> textures) {
		this.textures = textures;
	}
}
