// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the offscreen (pbuffer) renderer; it turns and mirrors the input with a Matrix into an outWidth x outHeight bitmap, filters are not drawn.
package camera.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class OffscreenRenderer {
	public GpuFilter filter = null;
	public int outWidth = 0, outHeight = 0;
	public Bitmap input = null;
	public Bitmap output = null;

	public OffscreenRenderer() {
	}

	public void setSize(int width, int height) {
		outWidth = width;
		outHeight = height;
	}

	/**
	 * Draws src into a new outWidth x outHeight bitmap right away, mirrored as asked in its own axes
	 * and then turned rotationDeg clockwise (the same as GeometryUtils.buildCoords), so the caller
	 * may recycle src afterwards.
	 */
	public void setInput(Bitmap src, int rotationDeg, boolean flipX, boolean flipY) {
		boolean turned = Math.abs(rotationDeg) % 180 == 90;
		float turnedWidth = turned ? src.getHeight() : src.getWidth();
		float turnedHeight = turned ? src.getWidth() : src.getHeight();

		Matrix matrix = new Matrix();
		matrix.postTranslate(-src.getWidth() / 2f, -src.getHeight() / 2f);
		matrix.postScale(flipX ? -1f : 1f, flipY ? -1f : 1f);
		matrix.postRotate(rotationDeg);
		matrix.postScale(outWidth / turnedWidth, outHeight / turnedHeight);
		matrix.postTranslate(outWidth / 2f, outHeight / 2f);

		input = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		new Canvas(input).drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	public void process() {
		output = input;
	}

	public Bitmap getBitmap() {
		return output;
	}

	public void release() {
		if (filter != null)
			filter.release();
		filter = null;
		input = null;
	}
}
