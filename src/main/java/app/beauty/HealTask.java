/*
 * Runs healAt for two points off the UI thread. When it finishes, it redraws the photo and enables
 * extra button 2.
 */
package app.beauty;

import android.os.AsyncTask;
import android.widget.Toast;

public class HealTask extends AsyncTask<Void, Void, Boolean> {
    public final float x1,y1,x2,y2;
    public final BeautyProcessor target;

    public HealTask(final BeautyProcessor target,
             final float x1, final float y1,
             final float x2, final float y2) {
        this.target = target;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        // healAt's outcome is not checked. The task reports success whenever healAt returns
        // without throwing, so the error toast branch depends only on the constant true returned
        // here.
        target.healAt(x1,y1, x2, y2);
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        if (result) {
            target.photoView.invalidate();
            target.photoView.getEditor().setExtraButtonState(2, true);
        } else {
            Toast.makeText(target.photoView.context, "Error occurred!", Toast.LENGTH_SHORT).show();
        }
    }

}
