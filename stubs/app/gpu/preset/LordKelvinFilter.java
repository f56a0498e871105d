// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the LordKelvin preset filter; it keeps its textures and draws nothing.
package app.gpu.preset;

import android.graphics.Bitmap;

import app.gpu.ImageFilter;

import java.util.List;

public class LordKelvinFilter extends ImageFilter {
	public List<Bitmap> textures;

	public LordKelvinFilter(List<Bitmap> textures) {
		this.textures = textures;
	}
}
