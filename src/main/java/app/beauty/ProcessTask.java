package app.beauty;

import android.os.AsyncTask;
import android.widget.Toast;

import app.util.AppUtils;

/**
 * Applies a texture filter to the photo bitmap on a worker thread with the loader shown; on
 * success it reports task code 20.
 */
public class ProcessTask extends AsyncTask<Void, Void, Boolean> {
    public final int value;
    public final int count;
    public final BeautyProcessor owner;

    public ProcessTask(final BeautyProcessor owner, final int value, final int count) {
        this.owner = owner;
        this.value = value;
        this.count = count;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        AppUtils.showLoading(owner.photoView.context);
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        return BeautyProcessor.applyTextureFilter(owner.photoView.bitmap, value, count);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        AppUtils.hideLoading();
        // Redraw runs even on failure, since the filter works directly on the shown bitmap.
        owner.photoView.invalidate();
        if (result) {
            owner.photoView.onTaskFinished(20);
        } else {
            Toast.makeText(owner.photoView.context, "Error occurred!", Toast.LENGTH_SHORT).show();
        }
    }

}
