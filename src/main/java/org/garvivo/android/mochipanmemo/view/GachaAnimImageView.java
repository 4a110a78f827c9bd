/*
 * Image view that spins itself two full turns over two seconds, then tells one registered
 * listener. The listener field is read when the spin ends, so a listener set or replaced mid-spin
 * is the one called. With no listener set, the end passes silently.
 */
package org.garvivo.android.mochipanmemo.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ガチャのカプセルが回るアニメーション
 */
public class GachaAnimImageView extends ImageView {
    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    private AnimationEndListener listener;

    public GachaAnimImageView(Context context) {
        super(context);
    }

    public GachaAnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnListener(AnimationEndListener listener) {
        this.listener = listener;
    }

    public void startAnimation() {
        // 0 to 720 degrees is two turns, animated through the view's rotation property. Each call
        // starts a new animator.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "rotation", 0f, 720f);
        animator.setDuration(2000);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }
}
