/*
 * Shows one list row per string in paths, each with an icon, a label and an overlay that tints the
 * selected row. getView builds the icon file name from basePath, the row index and the label, and
 * loads it through RawResourceReader. When coverBitmap is set, row 0 gets it painted over its
 * icon. selectedPosition and selectedView together track the highlighted row: getView records the
 * view when it draws that position, and selectItem clears the old overlay before tinting the new
 * one.
 */
package app.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beautycamera.facebeauty.pridatia.R;

import app.util.RawResourceReader;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends BaseAdapter {
	
	/**
	 * Folder prefix for icon files; left empty, the name starts with a slash, e.g. "/03-Warm.png".
	 */
	public String basePath = "";
	/**
	 * When set, its top-left square is stretched over the whole icon of row 0.
	 */
	public Bitmap coverBitmap = null;
	public List<String> paths = new ArrayList<String>();
	public LayoutInflater inflater;
	
	/**
	 * A color of 0 is transparent, so unselected rows show no tint.
	 */
	public int normalColor = 0;
	public int selectedColor = 0xa0404040;
	
	/**
	 * -1 matches no row; the constructor overwrites it with the caller's starting position.
	 */
	public int selectedPosition = -1;
	public View selectedView = null;
	
	public FilterAdapter(Context context, List<String> imgPaths, int pos) {
		// The list is stored as given, not copied, so later changes to it change getCount().
		paths = imgPaths;
		
		selectedPosition = pos;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * v must be a row view made by getView, since its tag is read as a FilterViewHolder.
	 */
	public void selectItem(int position, View v){

		// Resets the previous row first so only one overlay stays tinted.
		if(selectedView != null){
	        final FilterViewHolder holder = (FilterViewHolder) selectedView.getTag();
	        holder.overlayView.setBackgroundColor(normalColor);
		}
		
		selectedPosition = position;
        selectedView = v;
        
        final FilterViewHolder holder = (FilterViewHolder) selectedView.getTag();
        holder.overlayView.setBackgroundColor(selectedColor);
	}
	
	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FilterViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_filter, parent, false);
			
			holder = new FilterViewHolder();
			holder.iconView = (ImageView)convertView.findViewById(R.id.imageView);
			holder.labelView = (TextView)convertView.findViewById(R.id.textView) ;
			holder.overlayView = (ImageView)convertView.findViewById(R.id.imageOver); 
		
			convertView.setTag(holder);
		} else {
			holder = (FilterViewHolder) convertView.getTag();
		}
		
		String label = paths.get(position);
		
		// Position 3 with label "Warm" and basePath "filters" loads "filters/03-Warm.png"; %02d
		// pads to two digits, so 12 stays "12".
		Bitmap bitmap = RawResourceReader.getBitmap(String.format("%s/%02d-%s.png", basePath,position, label), 1);
		
		// Draws into the loaded bitmap itself, so the cover becomes part of row 0's icon.
		if(coverBitmap != null && position == 0){
			Canvas canvas = new Canvas(bitmap);
			
			Paint bitmapPaint = new Paint();
		    bitmapPaint.setFilterBitmap(true);
		    bitmapPaint.setAntiAlias(true);
		    
		    // A 300x200 cover gives a 200x200 source square from its top-left corner, scaled to
		    // the icon's full size.
		    int coverSize = Math.min(coverBitmap.getWidth(), coverBitmap.getHeight());
		    Rect rt = new Rect(0, 0, coverSize, coverSize);
		    Rect rt2 = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		    
		    canvas.drawBitmap(coverBitmap, rt, rt2, bitmapPaint);			    
		}
		
		holder.iconView.setImageBitmap(bitmap);
		holder.labelView.setText(label);
		if ( selectedPosition == position ){
			holder.overlayView.setBackgroundColor(selectedColor);
			// This records the highlighted row's view so that selectItem() can clear it later,
			// also when the row comes back in a recycled view.
			selectedView = convertView;
		}else{
			// A recycled view that once showed the selected row must be reset, or the highlight
			// would appear on the wrong row.
			holder.overlayView.setBackgroundColor(normalColor);
		}

		return convertView;
	}
	
	/**
	 * Cached in each row view's tag so lookups run once per inflated view.
	 */
	public static class FilterViewHolder {
		public ImageView iconView;
		public TextView labelView;
		public ImageView overlayView;
	}
}
