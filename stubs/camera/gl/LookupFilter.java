// Stand-in for the GPU filter pipeline (OpenGL, not runnable under Robolectric): the lookup-table filter; it keeps the table and intensity and draws nothing.
package camera.gl;

import android.graphics.Bitmap;

public class LookupFilter extends GpuFilter {
	public Bitmap lookup;
	public float intensity;

	public LookupFilter(Bitmap lookup, float intensity) {
		this.lookup = lookup;
		this.intensity = intensity;
	}
}
