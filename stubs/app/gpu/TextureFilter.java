// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the lookup-table filter; it keeps the table and intensity and draws nothing.
package app.gpu;

import android.graphics.Bitmap;

public class TextureFilter extends ImageFilter {
	public Bitmap texture;
	public float intensity;

	public TextureFilter(Bitmap texture, float intensity) {
		this.texture = texture;
		this.intensity = intensity;
	}
}
