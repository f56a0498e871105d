/*
 * Handles a tap on one entry of the filter list. It clears the first-time flag, highlights the
 * entry and shows the filter's name for two seconds. It then saves the index under a preference
 * key chosen by the owner's effect mode and reapplies the filter.
 */
package app.beauty;

import android.view.View;
import android.widget.AdapterView;

import com.prinotra.android.BestieCam.CameraMain;
import com.prinotra.android.BestieCam.CameraMain.FilterListLoader;

import app.ui.Animation;
import app.util.PrefsHelper;

public class FilterClickListener implements AdapterView.OnItemClickListener {
    public final FilterListLoader holder;
    public final FilterAdapter filterAdapter;

    public FilterClickListener(FilterListLoader filterListLoader, FilterAdapter filterAdapter) {
        this.holder = filterListLoader;
        this.filterAdapter = filterAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Committed before the try block, so the flag is stored even when a later step throws.
        this.holder.owner.prefs.edit().putBoolean("my_first_time", false).commit();
        try {
            this.filterAdapter.selectItem(position, view);
            this.holder.owner.messageView.setText(this.holder.owner.filterNames.get(position));
            Animation.showBriefly(this.holder.owner.messageView, 2000);
            this.holder.owner.filterIndex = position;
            if (this.holder.owner.effectMode) {
                PrefsHelper.setIntPref("Camera_Facy_Filter", this.holder.owner.filterIndex);
            } else {
                PrefsHelper.setIntPref("Camera_Beauty_Filter", this.holder.owner.filterIndex);
            }
            // Position 0 switches filtering off; any other position switches it back on.
            if (position == 0) {
                CameraMain.filterDisabled = true;
            } else {
                CameraMain.filterDisabled = false;
            }
            // Runs last so that it sees the new index and the new flag.
            this.holder.owner.applyFilter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
