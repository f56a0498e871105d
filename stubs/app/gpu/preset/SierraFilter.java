// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the Sierra preset filter; it keeps its textures and strength and draws nothing.
package app.gpu.preset;

import android.graphics.Bitmap;

import app.gpu.ImageFilter;

import java.util.List;

public class SierraFilter extends ImageFilter {
	public List<Bitmap> textures;
	public float strength;

	public SierraFilter(List<Bitmap> textures, float strength) {
		this.textures = textures;
		this.strength = strength;
	}
}
