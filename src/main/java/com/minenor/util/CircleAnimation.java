/*
 * Draws CIRCLES filled circles in the primary color behind the children, driven by a looping
 * ValueAnimator. Each animation frame stores the animator's 0 to 1 value in progress and asks for
 * a redraw. onDraw then offsets each circle by an equal share of the cycle and sets its radius and
 * fading alpha from that share. start does nothing while already running; stop cancels and drops
 * the animator, after which onDraw draws no circles.
 */
package com.minenor.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.minenor.R;

/**
 * Layout that draws circles growing from its centre and fading out (the ringing ripple behind an
 * incoming caller). Children, if any, are drawn over the circles.
 */
public class CircleAnimation extends RelativeLayout {

    private static final int CIRCLES = 3;
    private static final long DURATION = 3000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;

    public CircleAnimation(Context context) {
        this(context, null);
    }

    public CircleAnimation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A ViewGroup skips onDraw by default, so without this no circle would ever be drawn.
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.primary));
    }

    public void startRippleAnimation() {
        // Prevents a second animator from running alongside the first.
        if (isCircleAnimationRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        // The value runs from 0 to 1 over each 3000 ms cycle and then starts again at 0, with no
        // end.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopCircleAnimation() {
        if (animator != null) {
            animator.cancel();
            // Clearing the field makes onDraw stop drawing circles and lets the next start build a
            // fresh animator.
            animator = null;
        }
        // Redraws once more so the last drawn circles are cleared from the screen.
        invalidate();
    }

    public boolean isCircleAnimationRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        // The circles fit the smaller side, e.g. a 300 by 200 view gives a radius of at most 100.
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        int baseAlpha = paint.getAlpha();
        for (int i = 0; i < CIRCLES; i++) {
            // Circles are spread evenly over one cycle; each grows and fades as it goes.
            float fraction = (progress + (float) i / CIRCLES) % 1f;
            // For example, with progress 0.5 the third circle (i = 2) gets (0.5 + 0.667) % 1 =
            // 0.167, so 16.7% of the full radius at 83% of the base alpha.
            paint.setAlpha((int) (baseAlpha * (1f - fraction)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * fraction, paint);
            // Restoring the base alpha keeps each circle's fade computed from the full color alpha
            // rather than from the previous circle's.
            paint.setAlpha(baseAlpha);
        }
    }
}
