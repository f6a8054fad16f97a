// Stands in for Lottie's LottieAnimationView. No animation file exists, so the view shows its image
// as a placeholder and plays for a fixed length.
package com.airbnb.lottie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.util.ArrayList;

public class LottieAnimationView extends ImageView {
    public static final long DURATION = 10000;
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION);

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animator.setInterpolator(new LinearInterpolator());
    }

    public void playAnimation() {
        animator.start();
    }

    /**
     * Listeners hear the cancel, but not the end that ValueAnimator reports after it.
     */
    public void cancelAnimation() {
        if (!animator.isStarted()) {
            return;
        }
        ArrayList<Animator.AnimatorListener> listeners = new ArrayList<>(animator.getListeners());
        animator.removeAllListeners();
        animator.cancel();
        for (Animator.AnimatorListener listener : listeners) {
            listener.onAnimationCancel(animator);
            animator.addListener(listener);
        }
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    public void addAnimatorUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        animator.addUpdateListener(listener);
    }
}
