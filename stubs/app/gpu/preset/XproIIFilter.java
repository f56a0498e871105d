// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the XproII preset filter; it keeps its textures and strength and draws nothing.
package app.gpu.preset;

import android.graphics.Bitmap;

import app.gpu.ImageFilter;

import java.util.List;

public class XproIIFilter extends ImageFilter {
	public List<Bitmap> textures;
	public float strength;

	public XproIIFilter(List<Bitmap> textures, float strength) {
		this.textures = textures;
		this.strength = strength;
	}
}
