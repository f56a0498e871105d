// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the Tender preset filter; it keeps its textures and draws nothing.
package app.gpu.preset;

import android.graphics.Bitmap;

import app.gpu.ImageFilter;

import java.util.List;

public class TenderFilter extends ImageFilter {
	public List<Bitmap> textures;

	public TenderFilter(List<Bitmap> textures) {
		this.textures = textures;
	}
}
