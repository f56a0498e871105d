/*
 * Runs applyTextureFilter on the photo bitmap with the given level and strength off the UI thread,
 * showing a loading indicator meanwhile. On success it reports finished code 20 to the view;
 * otherwise it shows an error toast.
 */
package app.beauty;

import android.os.AsyncTask;
import android.widget.Toast;

import app.util.AppUtils;

public class ProcessTask extends AsyncTask<Void, Void, Boolean> {
    public final int level;
    public final int strength;
    public final BeautyProcessor owner;

    public ProcessTask(final BeautyProcessor owner, final int level, final int strength) {
        this.owner = owner;
        this.level = level;
        this.strength = strength;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        AppUtils.showLoading(owner.photoView.context);
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        return BeautyProcessor.applyTextureFilter(owner.photoView.bitmap, level, strength);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        // The indicator is hidden and the view redrawn whatever the result, so partial changes
        // also show.
        AppUtils.hideLoading();
        owner.photoView.invalidate();
        if (result) {
            owner.photoView.onTaskFinished(20);
        } else {
            Toast.makeText(owner.photoView.context, "Error occurred!", Toast.LENGTH_SHORT).show();
        }
    }

}
