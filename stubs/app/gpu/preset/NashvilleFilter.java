// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the Nashville preset filter; it keeps its textures and draws nothing.
package app.gpu.preset;

import android.graphics.Bitmap;

import app.gpu.ImageFilter;

import java.util.List;

public class NashvilleFilter extends ImageFilter {
	public List<Bitmap> textures;

	public NashvilleFilter(List<Bitmap> textures) {
		this.textures = textures;
	}
}
