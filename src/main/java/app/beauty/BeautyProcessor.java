/*
 * Runs the beauty-editing tools for a PhotoView. Touch gestures on the view start slim or
 * blemish-heal work, editor choices apply filters and auto-correction, and skin smoothing runs in
 * the background. The work is done by native calls on numbered layers, with getNativeLayer and
 * setNativeLayer moving pixels between a layer and photoView.bitmap. toolType decides what a touch
 * or an applyTool call does, and touchState records the current gesture so that onDraw and
 * onTouchEvent agree on when a brush is active.
 */
package app.beauty;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import app.util.AppUtils;
import app.gpu.ImageFilter;
import com.beautycamera.facebeauty.pridatia.R;
import com.prinotra.android.BestieCam.AppMain;
import com.prinotra.android.BestieCam.BeautyEditor;
import com.prinotra.android.BestieCam.NativeFunc;

import java.nio.ByteBuffer;

public class BeautyProcessor
{
	public final static String[] filterLabels = {"Sierra", "Valencia", "Nashville", "Walden", "Nashville"};
	/**
	 * applyTextureFilter picks a name here by level, and that name becomes the file part of the
	 * asset path texfilter_beauty1/<name>.png.
	 */
	public final static  String[] textureFilterNames = { "Fresh", "Milktea", "Elegant", "Sundea", "Nostal" };
	/**
	 * This field is static, so every instance shares it; applyTool and applyTextureFilter both
	 * overwrite it.
	 */
	public static String selectedFilterName;
	
	public PhotoView photoView;
	/**
	 * Holds the heal mask's bytes; healAt builds it on its first call and reuses it for as long as
	 * it is non-null.
	 */
	public byte[] pixelBuffer = null;
	
	//자동보정과 필터용
	public int toolType = 0;
	/**
	 * The index of the last effect item passed to applyTool; the auto-correct branch sends it to
	 * ProcessTask as the level.
	 */
	public int autoLevel = -1;
	
	//피부바에용
	public Paint strokePaint;
	public Paint textPaint;

	//신체얼굴보정 용 
	public int brushSize = 35; 
	
	// blemish removel용
	public Bitmap healMask = null;
	/**
	 * 0 means no gesture, 1 means one finger is down, and 2 means a second pointer went down; only
	 * state 1 draws the brush and applies a tool on release.
	 */
	public int touchState = 0; 
	/**
	 * Both points are in view coordinates; slimAt and healAt map them to image pixels.
	 */
	public PointF downPoint = new PointF();
	public PointF movePoint = new PointF();
	
	public BeautyProcessor(PhotoView photoView)
	{
		new RectF();
		this.photoView = photoView;
		
		touchState = 0;
		
		//==============================================피부
		this.strokePaint = new Paint();
		this.strokePaint.setStrokeWidth(2);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setAntiAlias(true);
		this.strokePaint.setColor(Color.WHITE);
		
		this.textPaint = new Paint();
		this.textPaint.setColor(Color.WHITE);
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		this.textPaint.setAntiAlias(true);
		this.textPaint.setTextSize(26);		
	}
	
	public void release()
	{
	}
	
	public boolean isBusy()
	{
		return false;
	}
	
	//==============================================피부
	public void onDraw(Canvas canvas)
	{
		try
		{
			//피부바용
			AppMain.isReady();
		    
			//25: 블레미쉬 제거 브러시 표시
			if(touchState == 1 && toolType == 25)
			{
				Matrix m = photoView.getPhotoMatrix();
				// brushSize is an image-pixel diameter, so it is scaled by the view matrix; at
				// zoom 2, 35 becomes 70 and the circle is drawn with radius 35.
				int viewBrushSize = (int)m.mapRadius(brushSize);
				canvas.drawCircle(movePoint.x, movePoint.y, viewBrushSize/2, strokePaint);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void onMatrixChanged(Matrix matrix)
	{
		matrix = new Matrix(matrix);
		// Redraws so the brush outline follows zoom and pan changes.
		photoView.invalidate();
	}
	
	public void onTouchEvent(MotionEvent event)
	{
		try
		{
			// Masking strips the pointer index, so ACTION_POINTER_DOWN matches whichever finger
			// goes down second.
			switch(event.getAction()&MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
				
				downPoint.set(event.getX(), event.getY());
				movePoint.set(event.getX(), event.getY());
				
				photoView.onTouchStart();
				touchState = 1;
				return;
			
			case MotionEvent.ACTION_MOVE:
				
				movePoint.set(event.getX(), event.getY());
				return;
			case MotionEvent.ACTION_POINTER_DOWN:
				
				// A second finger turns the gesture into multi-touch, so the later ACTION_UP
				// applies no tool.
				touchState = 2;
				return;
				
			case MotionEvent.ACTION_UP:
				
				//24: 슬림, 25: 블레미쉬 제거
				if(touchState == 1 && toolType == 24)
					new SlimTask(this, downPoint.x, downPoint.y, event.getX(), event.getY()).execute();
				else if(touchState == 1 && toolType == 25)
					new HealTask(this, downPoint.x, downPoint.y, event.getX(), event.getY()).execute();
				
				// Reset on every release, including multi-touch gestures, so the next ACTION_DOWN
				// starts clean.
				touchState = 0;
				return;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void beautySkin(final int nMode, final int progress)
	{
		new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... params)
			{
				// Runs on the worker thread; the smoothed result is then loaded from layer 2 into
				// the displayed bitmap.
				NativeFunc.procBeautySkin(new Integer(1), nMode, progress);
				BeautyEditor.getNativeLayer(photoView.bitmap, new Integer(2));
				return 1;
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				super.onPostExecute(result);
				AppUtils.hideLoading();
				if(result.intValue() == 1)
				{
					photoView.invalidate();
				}
				else
					Toast.makeText(photoView.context, "Error occurred!", Toast.LENGTH_SHORT).show();
			}
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				// Paired with hideLoading in onPostExecute.
				AppUtils.showLoading(photoView.context);
			}
		}.execute();
	}
	///////////////////////////////////////////////////////////////////////
	//==============================================도구별 적용
	public void applyTool(BeautyEditor.EffectItem effectItem)
	{
		this.autoLevel = effectItem.index;
		selectedFilterName = null;
		
		//필터 도구
		if (toolType != 20 && PhotoView.isFilterType(toolType))
		{
			if (effectItem.index == 0)
			{
				photoView.getEditor().showMessage(effectItem.label);
				photoView.getEditor().setSeekBarVisible(1, false);
				selectedFilterName = null;
				// Index 0 means no filter: layer 1 is loaded into the bitmap and stored back as
				// layer 2, so the shown image equals layer 1.
				BeautyEditor.getNativeLayer(photoView.bitmap, new Integer(1));
				BeautyEditor.setNativeLayer(photoView.bitmap, new Integer(2));
				photoView.invalidate();
			}
			else
			{
				photoView.getEditor().setSeekBarVisible(1, true);
				// The current position of seek bar 1 becomes the blend strength, which FilterTask
				// treats as a percentage.
				int level = photoView.getEditor().getSeekProgress(1);
				selectedFilterName = effectItem.label;
				new FilterTask(this, effectItem.label, level).execute();
			}
			return;
		}
		
		switch(toolType)
		{
		case 20: //자동보정
			
			if (effectItem.index == 0)
			{
				photoView.getEditor().setSeekBarVisible(0, false);
				// Auto-correction resets from layer 0 rather than from layer 1.
				BeautyEditor.getNativeLayer(photoView.bitmap, new Integer(0));
				BeautyEditor.setNativeLayer(photoView.bitmap, new Integer(2));
				photoView.invalidate();
			}
			else
			{
				// The seek bar starts at 50, matching the brightness value passed to ProcessTask.
				photoView.getEditor().showSeekBar(0, 50);
				int level = autoLevel;
				int brightness = 50;
				new ProcessTask(this, level, brightness).execute();
			}
			return;
			
		// Tools 21 to 25 and tool 4 only show tips here; slimming and healing run later, from
		// touch release.
		case 21:
			
			Toast.makeText(photoView.context, AppUtils.getAppString(R.string.beauty_tips_smooth), Toast.LENGTH_SHORT).show();
			return;
		case 22:
			
			Toast.makeText(photoView.context, AppUtils.getAppString(R.string.beauty_tips_whiten), Toast.LENGTH_SHORT).show();
			return;
		case 23:
			
			Toast.makeText(photoView.context, AppUtils.getAppString(R.string.beauty_tips_reshape), Toast.LENGTH_SHORT).show();
			return;
		case 24:

			BeautyEditor.showTipsDialog("Beauty Slim - Tips", R.drawable.img_tips_slim);
			return;
			
		case 25:
			
			BeautyEditor.showTipsDialog("Blemish removal - Tips", R.drawable.img_tips_blemish);
			return;
		case 4:
			
			Toast.makeText(photoView.context, AppUtils.getAppString(R.string.image_tips_expo), Toast.LENGTH_SHORT).show();
			return;
		}
		
	}
	
	//슬림용
	public boolean slimAt(float bx, float by, float ex, float ey)
    {
		try
		{				
			// Inverting the view matrix turns view points into image pixels; at zoom 2 with no
			// pan, (100, 60) maps to (50, 30). The casts below truncate the results.
			Matrix m = new Matrix();
			photoView.getPhotoMatrix().invert(m);
			
			float[] pos = {bx, by, ex, ey};
			
			m.mapPoints(pos);
			NativeFunc.procImageSlim((int)(pos[0]),(int)(pos[1]), (int)(pos[2]), (int)(pos[3]),0);
			BeautyEditor.getNativeLayer(photoView.bitmap, new Integer(2));
			
			return true;
		}
		catch(Exception ex1)
		{
			ex1.printStackTrace();
		}
    	return false;
    }
	
	/////////////////////////////////////////////////////힐용
	public boolean healAt(float bx, float by, float ex, float ey)
	{
		try
		{	
			// The mask is built only once, so later calls reuse the bytes made at the brushSize in
			// effect then.
			if(this.pixelBuffer == null)
			{
				this.createHealMask();
				ByteBuffer buf = ByteBuffer.allocate(healMask.getByteCount());
				this.healMask.copyPixelsToBuffer(buf);
				this.pixelBuffer = buf.array();
			}
			
			Matrix m = new Matrix();
			photoView.getPhotoMatrix().invert(m);
			
			float[] pos = {bx, by, ex, ey};
			
			m.mapPoints(pos);
			// Only the release point is used; half the brush is subtracted so the square of side
			// brushSize is centred on it. For example, brushSize 35 at (200, 120) gives a corner
			// at (182, 102).
			NativeFunc.procImageHeal(0,0,(int)(pos[2]-brushSize / 2.0f),(int)(pos[3]-brushSize / 2.0f),brushSize,0,this.pixelBuffer);
			BeautyEditor.getNativeLayer(photoView.bitmap, 2);
			
			return true;
		}
		catch(Exception ex1)
		{
			ex1.printStackTrace();
		}
		return false;
	}
	
	public void createHealMask()
    {
		try
		{	
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.WHITE);
			paint.setAlpha(180);
			
			// With brushSize 35 the blur radius is about 5.83. The rectangle is inset by the same
			// amount, to about 29.17, so the blur stays inside the bitmap, and its corner radius
			// is about 11.67.
			float radius = brushSize / 6.0f;
			paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
			
			// Recycles the previous mask before it is replaced.
			if (healMask != null)
				healMask.recycle();
			healMask = Bitmap.createBitmap(brushSize, brushSize, Bitmap.Config.ALPHA_8);
			
			Canvas canvas = new Canvas(healMask);
			healMask.eraseColor(Color.TRANSPARENT);
			float cornerRadius = brushSize / 3.0f;
			canvas.drawRoundRect(new RectF(radius, radius, brushSize - radius, brushSize - radius), cornerRadius, cornerRadius, paint);
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
    }
	
	//텍스쳐 필터용.
	public static boolean applyTextureFilter(Bitmap bitmap, int level, int strength)
    {
        ImageFilter imageFilter = null;
        boolean result = false;
        try
        {			
            // The effect for this level is applied to the layer 2 image and the result is stored
            // as layer 3, between the native calls with 1 and -1.
            NativeFunc.procAutoRetouch(new Integer(1), 0.0, 0.0);
            BeautyEditor.getNativeLayer(bitmap, new Integer(2));
            FilterFactory.applyFilter(FilterFactory.createEffect(level), bitmap);
            BeautyEditor.setNativeLayer(bitmap, new Integer(3));
            NativeFunc.procAutoRetouch(new Integer(-1), 0.0, 0.0);
            
            String texPath = null;
            // level indexes textureFilterNames, so it must be 0 to 4 or this throws and the
            // method returns false.
            selectedFilterName = textureFilterNames[level];
            texPath = String.format("%s/%s.png", "texfilter_beauty1", selectedFilterName);
           	
            imageFilter = FilterFactory.createTextureFilter(texPath);
            
            FilterFactory.applyFilter(imageFilter, bitmap);
            BeautyEditor.setNativeLayer(bitmap, new Integer(3));
            // Strength is scaled on a 0 to 180 range: 90 gives 0.5 × 255 = 127.5, which truncates
            // to 127, and 180 gives 255. Nothing clamps larger values.
            NativeFunc.procMergeFilter(new Integer(0), (int) (((float) strength / 180.0f) * 255.0f));
            BeautyEditor.getNativeLayer(bitmap, new Integer(2));
            result = true;
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        return result;
    }
}
