// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the queued step that hands a bitmap to the renderer as its input image (no texture upload).
package app.gpu;

import android.graphics.Bitmap;

public class BitmapInput implements Runnable {
	public final FilterRenderer renderer;
	public final Bitmap bitmap;
	public final boolean recycle;

	public BitmapInput(FilterRenderer renderer, Bitmap bitmap, boolean recycle) {
		this.renderer = renderer;
		this.bitmap = bitmap;
		this.recycle = recycle;
	}

	@Override
	public void run() {
		// The renderer keeps its own copy when the caller's bitmap is to be recycled.
		if (recycle) {
			renderer.image = bitmap.copy(Bitmap.Config.ARGB_8888, false);
			bitmap.recycle();
		} else {
			renderer.image = bitmap;
		}
	}
}
