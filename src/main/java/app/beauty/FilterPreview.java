/*
 * Paints a 400x450 animated preview frame into one reused bitmap. Each call to render draws the
 * source image in a 187-pixel top band, then the title in a box below it, then the label, which
 * switches between full and inset size every two seconds. In split mode the two halves of the
 * source tilt in opposite directions, and the angle moves one step per call. The preview owns its
 * bitmaps: the setters and release recycle them, so a caller must stop using any bitmap once it is
 * handed in.
 */
package app.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.prinotra.android.BestieCam.AppMain;

import java.util.Random;

public class FilterPreview {
	public boolean splitMode = true;	// false: head,  true: spin-split
	
	public int width = 400;
	public int height = 450;
	
	public Bitmap sourceBitmap = null;
	public Bitmap titleBitmap = null;
	public Bitmap labelBitmap = null;
	public Bitmap outputBitmap;
	public Paint bitmapPaint, strokePaint;

	/**
	 * Rotation in degrees, moved by angleStep on each render call.
	 */
	public int angle = 0;
	public int angleStep = 1;
	/**
	 * Starting at 0 makes the first render flip swapSign at once, since the clock is far past it.
	 */
	public long lastSwapTime = 0;
	public int swapSign = 1;	// 1: +,  -1: -
	public Random random = new Random();
	
	public FilterPreview(){
		try{
			angle = 0;
			angleStep = 1;
			lastSwapTime = 0;
			swapSign = 1;
			
		    bitmapPaint = new Paint();
		    bitmapPaint.setFilterBitmap(true);
		    bitmapPaint.setAntiAlias(true);
		    
		    strokePaint = new Paint();
		    strokePaint.setAntiAlias(true);
		    strokePaint.setColor(Color.WHITE);
		    strokePaint.setStrokeWidth(1.0f);
		    strokePaint.setStyle(Paint.Style.STROKE);

		    outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    
		    // nextInt() may be negative, so %2 yields -1, 0 or 1; only 0 picks +1.
		    angleStep = (random.nextInt()%2==0)?1:-1;
			swapSign = (random.nextInt()%2==0)?1:-1;
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Recycles every held bitmap, including those the caller handed in.
	 */
	public void release(){
		try {
			if(outputBitmap != null){
				outputBitmap.recycle();
				outputBitmap = null;
			}
			
			if(sourceBitmap != null){
				sourceBitmap.recycle();
				sourceBitmap = null;
			}
			
			if (labelBitmap != null) {
				labelBitmap.recycle();
				labelBitmap = null;
			}

			if (titleBitmap != null) {
				titleBitmap.recycle();
				titleBitmap = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Bitmap render(){
		// With nothing to draw, returns null instead of a blank frame.
		if(sourceBitmap == null && labelBitmap == null && titleBitmap == null)
			return null;
		
		try {
			Canvas canvas = new Canvas(outputBitmap);
			
			// The bitmap is reused across frames, so without this the rotated halves would leave
			// traces of earlier angles.
			outputBitmap.eraseColor(Color.TRANSPARENT);
			
			AppMain.isReady();
			
			if(sourceBitmap != null){
				if ( !splitMode) {		// head
					// Head mode stretches the whole source into the 400x187 band.
					Rect rt = new Rect(0, 0, width, 187);
					canvas.drawBitmap(sourceBitmap, null, rt, bitmapPaint);
				} else {				// spin-split
					// left part
					int srcW = sourceBitmap.getWidth(), srcH = sourceBitmap.getHeight();
					// Integer halves: a source 301 wide splits into columns 0-150 and 150-301.
					Rect rt = new Rect(0, 0, srcW/2, srcH);
					Rect rt2 = new Rect(0, 0, width/2, 187);
					canvas.save();
					// Pivots at the bottom center of the left half, (100,187); the right half
					// turns the other way about (300,187).
					canvas.rotate(angle, width/4, 187);
					canvas.drawBitmap(sourceBitmap, rt, rt2, bitmapPaint);
					canvas.restore();
					
					rt = new Rect(srcW/2, 0, srcW, srcH);
					rt2 = new Rect(width/2, 0, width, 187);
					canvas.save();
					canvas.rotate(-angle, 3*width/4, 187);
					canvas.drawBitmap(sourceBitmap, rt, rt2, bitmapPaint);
					canvas.restore();
					
					// Drawn angles run 0,1,…,9,10, then the step reverses at 10 and again at -10,
					// so the tilt stays within ±10 degrees.
					angle += angleStep;
					if(angle>=10 || angle<=-10){
						angleStep *= -1;
					}
				}
			}
			
			long curTime = System.currentTimeMillis();
			// Math.abs keeps the flip going even if the clock moves backwards.
			if(Math.abs(curTime - lastSwapTime) >= 2000){
				lastSwapTime = curTime;
				swapSign *= -1;
			}
			
			if(titleBitmap != null){
				// Fixed box (80,200)-(320,300), 240x100.
				Rect rt = new Rect(30+50, 200, width-50-30, 200+100);
				canvas.drawBitmap(titleBitmap, null, rt, bitmapPaint);
				
				AppMain.isReady();
			}
			
			if(labelBitmap != null){
				// With height 450 this is (50,300)-(350,400); when swapSign is 1 it shrinks by 37
				// and 12 pixels per side to (87,312)-(313,388).
				Rect rt = new Rect(0+50, 300, width-50-0, 350+height-400);
				if(swapSign == 1)
					rt.inset(rt.width()/8, rt.height()/8);
				canvas.drawBitmap(labelBitmap, null, rt, bitmapPaint);
				
				AppMain.isReady();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return outputBitmap;
	}
	
	/**
	 * Do not pass the bitmap already held, since it would be recycled and then stored.
	 */
	public void setSourceBitmap( Bitmap bmp, boolean mode ){
		if( sourceBitmap != null ){
			sourceBitmap.recycle();
			sourceBitmap = null;
		}
		sourceBitmap = bmp;
		splitMode = mode;
	}
	
	/**
	 * Same rule as setSourceBitmap: the old label is recycled before the new one is stored.
	 */
	public void setLabelBitmap( Bitmap bmp ){
		if( labelBitmap != null ){
			labelBitmap.recycle();
			labelBitmap = null;
		}
		labelBitmap = bmp;
	}

}
