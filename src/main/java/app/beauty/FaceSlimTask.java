/*
 * Slims the lower face in native code on a background thread, with a loading indicator shown
 * meanwhile. From the face bounds it takes two points, a sixth of the face height above the chin
 * line and an eighth of the width in from each side. It pushes each point inward and upward by an
 * amount that grows with strength, then reads layer 2 back into the photo bitmap.
 */
package app.beauty;

import android.os.AsyncTask;

import app.util.AppUtils;

import com.prinotra.android.BestieCam.BeautyEditor;
import com.prinotra.android.BestieCam.NativeFunc;

public class FaceSlimTask extends AsyncTask<Void, Void, Boolean> {
    public final int strength;
    public final BeautyProcessor owner;

    public FaceSlimTask(final BeautyProcessor owner, final int strength) {
        this.owner = owner;
        this.strength = strength;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        AppUtils.showLoading(owner.photoView.context);
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        float[] face = owner.photoView.faceBounds;

        if (face != null) {
            int strength = this.strength;
            try {
                float x1 = face[0] + (face[2] - face[0]) / 8;
                float y1 = face[3] - (face[3] - face[1]) / 6;
                float x2 = face[2] - (face[2] - face[0]) / 8;
                float y2 = face[3] - (face[3] - face[1]) / 6;
                float margin = (face[2] - face[0])/4f;

                // m runs from a quarter of margin at strength 0 up to the full margin at 100. E.g.
                // a face 400 wide gives a margin of 100, so m is 25 at strength 0 and 100 at
                // strength 100.
                int m = (int) (margin * 3f / 4f * (strength / 100f) + margin / 4f);
                NativeFunc.procImageSlim((int) x1, (int) y1, (int) x1 + m, (int) y1 - m / 2, 1);
                // The right point moves left by m and up by m/2, mirroring the left point; the
                // last argument, 1 or 2, tells the two calls apart.
                NativeFunc.procImageSlim((int) x2, (int) y2, (int) x2 - m, (int) y2 - m / 2, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The layer is read back even when no face was found, in which case it leaves the pixels
        // as native code holds them.
        BeautyEditor.getNativeLayer(owner.photoView.bitmap, 2);
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        AppUtils.hideLoading();
        owner.photoView.invalidate();
    }

}
