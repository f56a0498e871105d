/*
 * Draws a rule-of-thirds overlay: two vertical and two horizontal translucent white lines that
 * split the view into a three-by-three grid. The lines are drawn on each onDraw while showGrid is
 * true, and callers switch them on or off through setShowGrid.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LinesView extends View {

	public boolean showGrid;
	public Paint paint;
	
	public LinesView(Context context) {
		this(context, null);
	}

	public LinesView(Context context, AttributeSet attrs) {
		super(context, attrs);

		showGrid = true;
		paint = new Paint();
		paint.setColor(Color.WHITE);
		// Alpha 120 out of 255 leaves the lines about half transparent over whatever lies beneath
		// the view.
		paint.setAlpha(120);
		paint.setStrokeWidth(1);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int viewW = getWidth();
		int viewH = getHeight();

		if (showGrid) {
			// Integer division places the lines, so a 1080-pixel-wide view gets vertical lines at
			// x=360 and x=720.
			canvas.drawLine(viewW / 3, 0, viewW / 3, viewH, paint);
			canvas.drawLine(viewW * 2 / 3, 0, viewW * 2 / 3, viewH, paint);
			canvas.drawLine(0, viewH / 3, viewW, viewH / 3, paint);
			canvas.drawLine(0, viewH * 2 / 3, viewW, viewH * 2 / 3, paint);
		}

	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

}
