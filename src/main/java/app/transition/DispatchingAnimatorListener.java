/*
 * Runs many unrelated animation reactions through one listener class. The mode chosen at
 * construction picks which branch runs in onAnimationEnd, onAnimationStart and onAnimationCancel,
 * and target is cast to the type that branch expects, so a mismatched target throws
 * ClassCastException. Most branches reset state on the target once an animation finishes, such as
 * clearing a stored animator or restoring a translation, while a few forward the events to
 * callback objects. A mode with no branch in a given method falls to that method's default, which
 * for start and cancel is the adapter's empty implementation.
 */
package app.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewOverlay;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import animated.CallbackDrawable;
import buttons.TintCallback;
import buttons.TintableButton;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.behavior.HideViewOnScrollBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.transformation.ExpandableTransformationBehavior;

import fab.AnimationStrategy;
import fab.FabAnimator;
import overlay.OverlayHost;
import shapes.OverlayDrawable;
import slide.SlideHelper;
import viewcompat.AnimatorCallbacks;
import viewutils.ViewLookup;
import widgets.LoopingAnimation;

import java.lang.ref.Reference;
import java.util.ArrayList;

public final class DispatchingAnimatorListener extends AnimatorListenerAdapter {
    public final int mode;
    public final Object target;

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Any mode not listed here, including values above 12 or negative ones, takes this
        // BottomSheetBehavior branch.
        switch (this.mode) {
            default: {
                BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) this.target;
                bottomSheetBehavior.J(5);
                Reference reference = bottomSheetBehavior.W;
                // The layout request is skipped when the reference is null or its referent has
                // been cleared.
                if (reference == null) return;
                if (reference.get() == null) return;
                ((View) bottomSheetBehavior.W.get()).requestLayout();
                return;
            }
            case 12: {
                ((HideViewOnScrollBehavior) this.target).k = null;
                return;
            }
            case 11: {
                ((HideBottomViewOnScrollBehavior) this.target).k = null;
                return;
            }
            // Mode 10 clears the same two fields on cancel as well, so they are reset whether the
            // animation ends or is cancelled.
            case 10: {
                ActionBarOverlayLayout actionBarOverlayLayout = (ActionBarOverlayLayout) this.target;
                actionBarOverlayLayout.x = null;
                actionBarOverlayLayout.k = false;
                return;
            }
            case 9: {
                ((ExpandableTransformationBehavior) this.target).b = null;
                return;
            }
            // Restarts the animator from its reset state each time it ends, so the animation
            // loops.
            case 8: {
                ((LoopingAnimation) this.target).reset();
                ((LoopingAnimation) this.target).animator.start();
                return;
            }
            case 7: {
                super.onAnimationEnd(animation);
                OverlayHost overlayHost = (OverlayHost) this.target;
                View view = ViewLookup.getOverlayView(overlayHost);
                ViewOverlay overlay = view == null ? null : view.getOverlay();
                // Nothing is removed when the overlay view cannot be found or has no overlay.
                if (overlay == null) return;
                for (OverlayDrawable drawable : (ArrayList<OverlayDrawable>) overlayHost.overlayDrawables) {
                    overlay.remove(drawable);
                }
                return;
            }
            case 6: {
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) this.target;
                sideSheetBehavior.x(5);
                Reference reference = sideSheetBehavior.p;
                if (reference == null) return;
                if (reference.get() == null) return;
                ((View) sideSheetBehavior.p.get()).requestLayout();
                return;
            }
            case 5: {
                ((AnimatorCallbacks) this.target).onEnd();
                return;
            }
            case 4: {
                SlideHelper slideHelper = (SlideHelper) this.target;
                slideHelper.view.setTranslationY(0.0f);
                slideHelper.setOffset(0.0f);
                return;
            }
            case 3: {
                FabAnimator fabAnimator = (FabAnimator) this.target;
                fabAnimator.animState = 0;
                fabAnimator.currentAnimator = null;
                return;
            }
            case 2: {
                ((AnimationStrategy) this.target).onAnimationEnd();
                return;
            }
            // Iterates over a copy of callbacks, so callbacks added or removed during the loop do
            // not disturb it. Each non-null tint list is applied in turn and the last one wins:
            // with two callbacks that both carry tint lists, the second button's list stays
            // applied.
            case 1: {
                CallbackDrawable drawable = (CallbackDrawable) this.target;
                ArrayList arrayList = new ArrayList(drawable.callbacks);
                int size = arrayList.size();
                int n2 = 0;
                while (n2 < size) {
                    ColorStateList colorStateList = ((TintCallback) arrayList.get(n2)).button.tintList;
                    if (colorStateList != null) {
                        drawable.setTintList(colorStateList);
                    }
                    ++n2;
                }
                return;
            }
            // Mode 0 ends the AnimTransition and then detaches this listener, so a later run of
            // the same animator does not end the transition again.
            case 0: 
        }
        ((AnimTransition) this.target).end();
        animation.removeListener((Animator.AnimatorListener) this);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        switch (this.mode) {
            default: {
                super.onAnimationStart(animation);
                return;
            }
            case 5: {
                ((AnimatorCallbacks) this.target).onStart();
                return;
            }
            // While the animation runs, animState is 2 and currentAnimator holds it;
            // onAnimationEnd resets them to 0 and null.
            case 3: {
                ((FabAnimator) this.target).view.internalSetVisibility(0, false);
                ((FabAnimator) this.target).animState = 2;
                ((FabAnimator) this.target).currentAnimator = animation;
                return;
            }
            case 2: {
                ((AnimationStrategy) this.target).onAnimationStart(animation);
                return;
            }
            case 1: 
        }
        // Mode 1 tints the drawable with each button's colour for its current drawableState,
        // falling back to the list's default colour when no state matches. As on end, the last
        // non-null tint list wins.
        CallbackDrawable drawable = (CallbackDrawable) this.target;
        ArrayList arrayList = new ArrayList(drawable.callbacks);
        int n2 = arrayList.size();
        int n3 = 0;
        while (n3 < n2) {
            TintableButton button = ((TintCallback) arrayList.get(n3)).button;
            ColorStateList colorStateList = button.tintList;
            if (colorStateList != null) {
                int[] n4 = button.drawableState;
                drawable.setTint(colorStateList.getColorForState(n4, colorStateList.getDefaultColor()));
            }
            ++n3;
        }
    }

    public DispatchingAnimatorListener(Object object, int n2) {
        this.mode = n2;
        this.target = object;
    }

    /**
     * Fixes mode 5, which forwards start, end and cancel to the callbacks.
     */
    public DispatchingAnimatorListener(AnimatorCallbacks callbacks, View view) {
        this.mode = 5;
        this.target = callbacks;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        switch (this.mode) {
            default: {
                super.onAnimationCancel(animation);
                return;
            }
            case 10: {
                ActionBarOverlayLayout actionBarOverlayLayout = (ActionBarOverlayLayout) this.target;
                actionBarOverlayLayout.x = null;
                actionBarOverlayLayout.k = false;
                return;
            }
            case 5: {
                ((AnimatorCallbacks) this.target).onCancel();
                return;
            }
            // Mode 2 forwards the cancel to the strategy. Android's Animator then also reports an
            // end, so the strategy sees onAnimationCancel followed by onAnimationEnd.
            case 2: 
        }
        ((AnimationStrategy) this.target).onAnimationCancel();
    }
}
