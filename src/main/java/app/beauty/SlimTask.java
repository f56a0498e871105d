/*
 * Runs slimAt for two points off the UI thread and passes its boolean on. Success redraws the
 * photo and enables extra button 1. Failure shows an error toast.
 */
package app.beauty;

import android.os.AsyncTask;
import android.widget.Toast;

public class SlimTask extends AsyncTask<Void, Void, Boolean> {
    public final float x1,y1,x2,y2;
    public final BeautyProcessor target;

    public SlimTask(final BeautyProcessor target,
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

        // Unlike a fixed true, slimAt's own result decides which branch runs after the task.
        return target.slimAt(x1,y1, x2, y2);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        if (result) {
            target.photoView.invalidate();
            target.photoView.getEditor().setExtraButtonState(1, true);
        } else {
            Toast.makeText(target.photoView.context, "Error occurred!", Toast.LENGTH_SHORT).show();
        }
    }

}
