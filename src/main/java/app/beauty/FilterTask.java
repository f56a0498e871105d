/*
 * Applies one named filter to the owner's photo on a worker thread and blends it with the base
 * image at a given strength. owner.toolType decides whether the name is a filter name or a texture
 * image in one of two asset folders. A loading indicator covers the work, and on success the
 * filter name is shown and the view is redrawn.
 */
package app.beauty;

import android.os.AsyncTask;
import android.widget.Toast;

import app.util.AppUtils;
import app.gpu.ImageFilter;
import com.prinotra.android.BestieCam.BeautyEditor;
import com.prinotra.android.BestieCam.NativeFunc;

public class FilterTask extends AsyncTask<Void, Void, Boolean>
{
	/**
	 * The filter label; it serves either as the filter name or as the file name of a texture
	 * image.
	 */
	public final String path;
    /**
     * A percentage from the editor's seek bar; it is turned into a 0 to 255 weight before merging.
     */
    public final int strength;
	
	public final BeautyProcessor owner;
	
    public FilterTask(BeautyProcessor owner, final String path, int strength)
    {
    	this.owner = owner;
        this.path = path;
        this.strength = strength;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        AppUtils.showLoading(owner.photoView.context);
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        boolean result = false;
        ImageFilter filter = null;

        //도구 종류에 따라 필터 생성
        if(owner.toolType == 62)
        	filter = FilterFactory.createFilter(path);
        else
        {
        	String texturePath = null;
        	if(owner.toolType == 60)
        	{
        		texturePath = String.format("%s/%s.png", "texfilter_beauty1", path);
        	}
        	else if(owner.toolType == 61)
        	{
        		texturePath = String.format("%s/%s.png", "texfilter_beauty2", path);
        	}
        	
        	filter = FilterFactory.createTextureFilter(texturePath);
        }

        // Loads base layer 1 into the bitmap and filters it in place, then stores the result as
        // layer 3 to be merged.
        BeautyEditor.getNativeLayer(owner.photoView.bitmap, 1);
        
        	
        FilterFactory.applyFilter(filter, owner.photoView.bitmap);
        
       BeautyEditor.setNativeLayer(owner.photoView.bitmap, 3);
        // For example, a strength of 50 gives 0.5 × 255 = 127.5, truncated to 127; layer 2 is then
        // loaded for display.
        NativeFunc.procMergeFilter(1, (int) (((float) strength / 100.0f) * 255.0f));
        
        BeautyEditor.getNativeLayer(owner.photoView.bitmap, 2);
        result = true;

        return result;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        super.onPostExecute(success);
        AppUtils.hideLoading();
        
        if (success)
        {
        	owner.photoView.getEditor().showMessage(path);
        	owner.photoView.invalidate();
        }
        else
        {
            Toast.makeText(owner.photoView.context, "Error occurred!", Toast.LENGTH_SHORT).show();
        }
    }
}
