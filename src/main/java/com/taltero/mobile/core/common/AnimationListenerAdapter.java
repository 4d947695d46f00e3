/*
 * Gives empty start and repeat callbacks, so subclasses only need to implement onAnimationEnd,
 * which stays abstract.
 */
package com.taltero.mobile.core.common;

import android.view.animation.Animation;

public abstract class AnimationListenerAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

}
