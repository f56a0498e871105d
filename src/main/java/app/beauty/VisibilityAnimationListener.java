/*
 * Shows the given view when an animation starts and removes it from layout when it ends.
 */
package app.beauty;

import android.view.View;
import android.view.animation.Animation;

public final class VisibilityAnimationListener implements Animation.AnimationListener {
    public final View view;

    public VisibilityAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        this.view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE, not INVISIBLE, so the view also stops taking up space.
        this.view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
