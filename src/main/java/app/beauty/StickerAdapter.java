/*
 * Feeds a grid with square image cells, one for each string in items. setItems swaps in the list,
 * keeping the caller's reference, along with a sample size, and refreshes the grid. getView
 * recycles cell views through a ViewHolder tag and sets each cell's image from
 * RawResourceReader.getBitmap with that sample size, or 1 when fullSize is set.
 */
package app.beauty;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.beautycamera.facebeauty.pridatia.R;

import app.util.AppUtils;
import app.util.RawResourceReader;

import java.util.ArrayList;
import java.util.List;

public class StickerAdapter extends BaseAdapter {

    // ~ Fields ----------------------------------------------------------------------------------------------------

    public Context context;
    /**
     * When true, images load with sample size 1 whatever setItems passed.
     */
    public boolean fullSize;
    public List<String> items = new ArrayList<>();
    public int itemWidth, itemHeight;
    public int sampleSize = 1;

    // ~ Constructors ----------------------------------------------------------------------------------------------

    public StickerAdapter(Context context) {
        fullSize = false;
        this.context = context;
        // Fits five square cells across the width, minus margins. This uses screenWidth, the
        // width in pixels.
        this.itemWidth = (AppUtils.screenWidth - AppUtils.dpToPx(10.0f)) / 5 - AppUtils.dpToPx(5.0f);
        this.itemHeight = this.itemWidth;
    }

    // ~ Methods ---------------------------------------------------------------------------------------------------

    public void setItems(List<String> list,int sampleSize) {
        try {
            this.items = list;
            this.sampleSize = sampleSize;
            notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            try {
                // Inflated without a parent, so the root's own layout params from the XML are not
                // applied.
                convertView = LayoutInflater.from(this.context).inflate(R.layout.item_sticker, null);
                holder = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                return convertView;
            }
            try {
                holder = new ViewHolder();
                holder.imageView = convertView.findViewById(R.id.imageView);
                holder.imageView.setLayoutParams(new AbsListView.LayoutParams(this.itemWidth, this.itemHeight));
                convertView.setTag(holder);
            } catch (Exception ex) {
            }
        } else {
            // A recycled cell reuses the holder stored in its tag instead of searching the view
            // tree again.
            holder = (ViewHolder) convertView.getTag();
        }
        // Every bind sets a new bitmap, so a recycled cell does not keep its old image.
        holder.imageView.setImageBitmap(RawResourceReader.getBitmap(this.items.get(position), this.fullSize ? 1 : this.sampleSize));
        return convertView;
    }

    // ~ Inner Classes ---------------------------------------------------------------------------------------------
    public static class ViewHolder {
        public ImageView imageView;

        public ViewHolder() {
        }
    }
}
