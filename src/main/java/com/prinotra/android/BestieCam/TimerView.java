/*
 * Shows a countdown number centred over a preview area. start shows the first number, and each
 * showNumber call posts message 1001 for one second later. The handler then calls showNumber with
 * count minus one until zero hides the view and fires onFinished. count is the shared state that
 * isRunning and cancel read. The tvNumber child must be present after inflation, because
 * showNumber uses it.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beautycamera.facebeauty.pridatia.R;

/**
 * View to render the timer for the photo capture page.
 */
public class TimerView extends FrameLayout {

    public interface TimerListener {
        public void onTick(int number);
        public void onFinished();
    }

    public TextView numberView;
    /**
     * Reset to the view's own bounds on each layout and can be overwritten by setPreviewArea; the
     * number is centred on it.
     */
    public final RectF previewArea = new RectF();
    public TimerListener timerListener;

    /**
     * Seconds left; zero means no countdown is running.
     */
    public int count = 0;
    public final Handler handler = new CountdownHandler();
    
	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        numberView = findViewById(R.id.tvNumber);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        previewArea.set(left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setPreviewArea(RectF previewRect) {
        previewArea.set(previewRect);
    }

    public void setTimerListener(TimerListener listener) {
        timerListener = listener;
    }

    public boolean isRunning() {
        return count > 0;
    }

    public void start(int secs) {
        // A duration of zero or less starts nothing, so onTick is never called for it.
        if (secs <= 0) {
            return;
        }

        if (isRunning()) {
            // Cancelling first removes the pending tick; without it two ticks would be queued and
            // the count would drop twice per second.
            cancel();
        }

        setVisibility(VISIBLE);
        showNumber(secs);
    }

    /**
     * cancel the count down.
     */
    public void cancel() {
        if (count > 0) {
            count = 0;
            // 1001 is the countdown tick message
            handler.removeMessages(1001);
            setVisibility(GONE);
        }
    }

    /**
     * Show a given number on the middle of the screen. It would trigger a scale
     * up and fade out animation to that number.
     *
     * @param number The number to display.
     */
    public void showNumber(int number) {
        count = number;
        if (timerListener != null) {
            // onTick fires for every value, including the final 0, and always before onFinished.
            timerListener.onTick(count);
        }
        if (count == 0) {
            setVisibility(GONE);
            if (timerListener != null) {
                timerListener.onFinished();
            }
            return;
        }

        numberView.setText(String.format(getResources().getConfiguration().locale, "%d", number));
        int width = numberView.getMeasuredWidth();
        int height = numberView.getMeasuredHeight();

        // Align the number to the center.
        numberView.setScaleX(1);
        numberView.setScaleY(1);
        // The translation puts the number's centre on the preview centre: with a 1080x1920 area
        // and a 100x150 number it lands at (490, 885).
        numberView.setTranslationX(previewArea.centerX() - width / 2);
        numberView.setTranslationY(previewArea.centerY() - height / 2);
        numberView.setPivotX(width / 2);
        numberView.setPivotY(height / 2);
        numberView.setAlpha(1);

        // Scale it up to 2.5 times while fading out
        numberView.animate().scaleX(2.5f).scaleY(2.5f).alpha(0).setDuration(800).start();

        // The fade lasts 800 ms and the next tick comes after 1000 ms, so each number is gone
        // before the next one appears.
        handler.sendEmptyMessageDelayed(1001, 1000);
    }

    public class CountdownHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1001) {
                // Counts down by one per message: start(3) shows 3, then 2, then 1, and then 0
                // hides the view.
                showNumber(count - 1);
            }
        }
    }

}
