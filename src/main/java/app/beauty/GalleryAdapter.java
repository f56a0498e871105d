package app.beauty;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beautycamera.facebeauty.pridatia.R;
import com.bumptech.glide.Glide;
import com.prinotra.android.BestieCam.PhotoItem;

import java.util.List;

public class GalleryAdapter extends BaseAdapter {
	public Context context = null;
	public List<PhotoItem> photos = null;
	
	public static class GalleryViewHolder{
		public ImageView thumbnail;
	}

	
	public GalleryAdapter(Context context, List<PhotoItem> photos) {
		this.context = context;
		this.photos = photos;
	}

	@Override
	public int getCount() {		
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    GalleryViewHolder viewHolder;
	    if (convertView == null) {
	        // inflate the layout
	    	convertView = LayoutInflater.from(context).inflate(R.layout.item_gallery, null);
	    	
	        // set up the ViewHolder
	        viewHolder = new GalleryViewHolder();
	        viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.imageView);
	        // This is a fixed pixel size, not dp, so thumbnails look different in size across
	        // screen densities.
	        viewHolder.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(150, 150));
	        
	
	        // store the holder with the view.
	        convertView.setTag(viewHolder);
	
	    } else {
	        // reuse the stored viewHolder instead of calling findViewById() again
	        viewHolder = (GalleryViewHolder) convertView.getTag();
	    }
	    
	    PhotoItem item = photos.get(position);
	    // item.path is treated as a local file path. The placeholder shows while the load runs,
	    // and Glide cancels the earlier request when a recycled view is reused.
	    Glide.with(context).load("file://" + item.path).placeholder(R.drawable.hd_camera_logo).into(viewHolder.thumbnail);

		return convertView;
	}


}
