package app.ui;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;

import app.beauty.Edge;
import app.beauty.VisibilityAnimationListener;

/**
 * View animations shared by the editor and the cameras: bars slide in from and out to an edge,
 * layouts fade in, and messages show briefly.
 */
public class Animation {

	public static void slideIn(View view, long durationMs, Edge edge) {
		view.setVisibility(View.VISIBLE);
		view.startAnimation(slide(edge, true, durationMs));
	}

	public static void slideOut(View view, long durationMs, Edge edge) {
		android.view.animation.Animation animation = slide(edge, false, durationMs);
		// Unlike slideIn, this leaves visibility alone; the listener is handed the view for the
		// animation's end.
		animation.setAnimationListener(new VisibilityAnimationListener(view));
		view.startAnimation(animation);
	}

	public static void fadeIn(View view, int durationMs) {
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(durationMs);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	/** Shows the view, then fades it out and hides it after durationMs. */
	public static void showBriefly(View view, int durationMs) {
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		// The fade only starts after durationMs, so the view stays fully opaque that long and then
		// fades over 300 ms.
		animation.setStartOffset(durationMs);
		animation.setDuration(300);
		animation.setAnimationListener(new VisibilityAnimationListener(view));
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	private static android.view.animation.Animation slide(Edge edge, boolean in, long durationMs) {
		int type = android.view.animation.Animation.RELATIVE_TO_SELF;
		// Offsets are in multiples of the view's own size. LEFT puts the view one full width to
		// the left of its place; a top or bottom edge gives 0 on the x axis.
		float x = edge == Edge.LEFT ? -1.0f : edge == Edge.RIGHT ? 1.0f : 0.0f;
		float y = edge == Edge.TOP ? -1.0f : edge == Edge.BOTTOM ? 1.0f : 0.0f;
		// Sliding in runs from the edge offset back to the laid-out position, and sliding out runs
		// the reverse.
		TranslateAnimation animation = in
				? new TranslateAnimation(type, x, type, 0.0f, type, y, type, 0.0f)
				: new TranslateAnimation(type, 0.0f, type, x, type, 0.0f, type, y);
		animation.setDuration(durationMs);
		return animation;
	}
}
