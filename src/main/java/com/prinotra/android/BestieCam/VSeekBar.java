/*
 * A SeekBar shown vertically: measuring and sizing swap width and height, drawing rotates the
 * canvas by -90 degrees, and touches map the y coordinate to progress with the top as max. A
 * listener, when set, must be a BeautyEditor.SliderListener. On a move it shows and previews the
 * value, and when the finger lifts it hides the value and applies it.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VSeekBar extends SeekBar {

  	public interface ProgressListener {
  	}
  	
    public VSeekBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public VSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public VSeekBar(Context context) {
    super(context);
  }
    
  @Override
  public void onDraw(Canvas c) {
    c.rotate(-90);
    // After the rotation the drawing lies above the canvas, and shifting it by the height brings
    // it back into view.
    c.translate(-getHeight(), 0);
    super.onDraw(c);
  }

  public ProgressListener listener  = null;
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
	  
	  if (!isEnabled()) {
            return false;
      }
	  
	  switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
	            // The top edge gives max and the bottom gives 0: with max 100 and height 400, a
	            // touch at y=100 gives 100 - 25 = 75.
	            int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
	            setProgress(progress);
	            // The bar keeps progress within 0..max, so a drag past either end reads the end.
	            progress = getProgress();
	            // Running onSizeChanged again with the swapped sizes keeps the drawn thumb in step
	            // with the new progress.
	            onSizeChanged(getWidth(), getHeight(), 0, 0);
	            
	            if(listener != null) {
	            	if(event.getAction() == MotionEvent.ACTION_MOVE) {
			            // The cast throws ClassCastException if the listener is any other
			            // ProgressListener.
			            BeautyEditor.SliderListener sliderListener = (BeautyEditor.SliderListener)listener;
			            sliderListener.editor.valueText.setText(""+progress);
			            sliderListener.editor.valueText.setVisibility(VISIBLE);
			            sliderListener.editor.previewView.previewValue(progress);
	            	}
	            	else if(event.getAction() == MotionEvent.ACTION_UP) {
	            		BeautyEditor.SliderListener sliderListener = (BeautyEditor.SliderListener)listener;
	            		sliderListener.editor.valueText.setVisibility(GONE);
			            sliderListener.editor.previewView.applyValue(progress);
	            	}
	            }
            break;

        case MotionEvent.ACTION_CANCEL:
            break;
    }
    return true;
  }

  public void setListener(ProgressListener listener) {
	  this.listener = listener;
  }
  
  public void setNewProgress(int progress) {
	  setProgress(progress);
	  onSizeChanged(getWidth(), getHeight(), 0, 0);
  }
  
  @Override
  public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Measures with the specs swapped and then swaps the result, so the laid-out box is tall and
    // narrow while the base bar still measures itself as horizontal.
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
  }
  
  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(h, w, oldh, oldw);
  }
}
