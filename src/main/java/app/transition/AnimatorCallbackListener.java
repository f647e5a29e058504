/*
 * Serves as an animator listener with two behaviours, chosen by which constructor builds it. Mode
 * 0 keeps an AnimTransition's currentAnimators, and the animatorMap object, in step with animators
 * as they start and end. Mode 1 completes an InsetsAnimation when its animator ends.
 */
package app.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.collection.f_2;

import viewcompat.InsetsAnimation;
import viewcompat.InsetsAnimationDispatcher;

public final class AnimatorCallbackListener extends AnimatorListenerAdapter {
    public final int mode;
    public final Object holder;
    public final Object source;

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Mode 1 sets the insets fraction to 1 before dispatching the end to the view; mode 0
        // falls through to the two removals below.
        switch (this.mode) {
            default: {
                ((InsetsAnimation) this.source).impl.setFraction(1.0f);
                InsetsAnimationDispatcher.dispatchOnEnd((View) this.holder);
                return;
            }
            case 0: 
        }
        ((f_2) this.source).remove(animation);
        ((AnimTransition) this.holder).currentAnimators.remove(animation);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Only mode 0 records the started animator, which pairs with its removal in
        // onAnimationEnd.
        switch (this.mode) {
            default: {
                super.onAnimationStart(animation);
                return;
            }
            case 0: 
        }
        ((AnimTransition) this.holder).currentAnimators.add(animation);
    }

    public AnimatorCallbackListener(AnimTransition animTransition, f_2 animatorMap) {
        this.mode = 0;
        this.holder = animTransition;
        this.source = animatorMap;
    }

    public AnimatorCallbackListener(InsetsAnimation insetsAnimation, View view) {
        this.mode = 1;
        this.source = insetsAnimation;
        this.holder = view;
    }
}
