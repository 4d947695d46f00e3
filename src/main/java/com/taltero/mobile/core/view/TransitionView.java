/*
 * Slide transition that paints a bitmap snapshot of the entering view and moves it across the
 * input view by one parent width. startSlide captures the snapshot, lays this view beside the
 * entering view's position, adds it to the input view and animates it. When the animation ends,
 * the view removes itself and notifies the TransitionListener once. onDraw frees the snapshot on
 * the first draw after no animation is attached.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public final class TransitionView extends View implements Animation.AnimationListener {

    public interface TransitionListener {
        void onTransitionEnd(final TransitionView view);
    }

    private TransitionListener listener;

    private final Paint paint = new Paint();

    private ViewGroup parent;

    private Bitmap snapshot;

    public TransitionView(final Context context) {
        super(context);

        paint.setColor(Color.WHITE);
    }

    public void startSlide(final View entering, final InputViewManager ivman,
            final Point center, final int direction, final TransitionListener listener) {
        parent = ivman.getInputView();

        // With no input view, and likewise for an unknown direction below, the listener is called
        // at once and nothing is added.
        if (parent == null) {
            if (listener != null) {
                listener.onTransitionEnd(this);
            }

            return;
        }

        snapshot = Bitmap.createBitmap(
                entering.getWidth(),
                entering.getHeight(),
                Bitmap.Config.ARGB_8888
        );

        final Canvas canvas = new Canvas(snapshot);
        // The canvas is shifted by center, so the entering view is drawn offset by that point
        // inside the bitmap.
        canvas.translate(center.x, center.y);

        // Fading edges are switched off only for the capture and then restored.
        final boolean hadfade = entering.isHorizontalFadingEdgeEnabled();
        entering.setHorizontalFadingEdgeEnabled(false);
        entering.draw(canvas);
        entering.setHorizontalFadingEdgeEnabled(hadfade);

        final int ex = entering.getLeft();
        final int ey = entering.getTop();
        final int pw = parent.getWidth();
        final int ph = parent.getHeight();

        final Animation anim;

        // Direction 0 lays this view one parent width left of the entering view and slides it
        // right by that width; direction 1 starts one width right and slides left. Example: ex 0,
        // pw 720 gives bounds -720 to 0, ending at 0 to 720.
        switch (direction) {
        case 0:
            layout(ex - pw, ey, ex, ey + ph);
            anim = new TranslateAnimation(0.0F, pw, 0.0F, 0.0F);
            break;

        case 1:
            layout(ex + pw, ey, ex + pw * 2, ey + ph);
            anim = new TranslateAnimation(0.0F, -pw, 0.0F, 0.0F);
            break;

        default:
            if (listener != null) {
                listener.onTransitionEnd(this);
            }

            return;
        }

        // Stored only once the slide will run, so onAnimationEnd notifies the listener given to
        // this call.
        this.listener = listener;

        // 200 ms when isSipAnimation is on, otherwise 60 ms, so a short slide still plays.
        if (BaseAtokInputMethodService.getInstance().getSettings().isSipAnimation()) {
            anim.setDuration(200);
        } else {
            anim.setDuration(60);
        }
        anim.setInterpolator(AnimationUtils.loadInterpolator(
                getContext(), android.R.anim.decelerate_interpolator));
        anim.setAnimationListener(this);

        parent.addView(this);
        startAnimation(anim);
    }

    public void onAnimationStart(final Animation animation) { }

    /**
     * The listener is cleared after it is called, so a second end does not notify twice.
     */
    public void onAnimationEnd(final Animation animation) {
        parent.removeView(this);

        if (listener != null) {
            listener.onTransitionEnd(this);
            listener = null;
        }
    }

    public void onAnimationRepeat(final Animation animation) { }

    /**
     * If the superclass call changed the attached animation, the captured one is started again so
     * the slide continues.
     */
    @Override
    protected void onDetachedFromWindow() {
        final Animation anim = getAnimation();
        super.onDetachedFromWindow();

        if (anim != getAnimation()) {
            startAnimation(anim);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (snapshot != null) {
            canvas.drawBitmap(snapshot, 0, 0, paint);

            // Once no animation is attached, the bitmap is recycled after this draw and later
            // draws paint nothing.
            if (getAnimation() == null) {
                snapshot.recycle();
                snapshot = null;
            }
        }
    }

}
