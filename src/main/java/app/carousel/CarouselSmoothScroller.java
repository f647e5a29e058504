/*
 * Scroller whose behaviour is chosen by kind, with target cast to the type that kind expects. Kind
 * 0 holds a CarouselLayoutManager and answers 0 for both distances and a null scroll vector. Kind 1
 * holds a SnapHelper that yields x and y distances for a target view; onTargetFound turns these into
 * a decelerating action whose duration comes from calculateTimeForScrolling, capped at 100. Other
 * kinds, and methods a kind doesn't override, defer to LinearSmoothScroller.
 */
package app.carousel;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselSmoothScroller extends LinearSmoothScroller {
    public final int kind;
    public final Object target;

    public CarouselSmoothScroller(Object obj, Context context, int kind) {
        super(context);
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public int calculateDxToMakeVisible(View view, int preference) {
        switch (this.kind) {
            case 0:
                ((CarouselLayoutManager) this.target).getClass();
                return 0;
            default:
                return super.calculateDxToMakeVisible(view, preference);
        }
    }

    @Override
    public int calculateDyToMakeVisible(View view, int preference) {
        switch (this.kind) {
            case 0:
                ((CarouselLayoutManager) this.target).getClass();
                return 0;
            default:
                return super.calculateDyToMakeVisible(view, preference);
        }
    }

    @Override
    public final float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        switch (this.kind) {
            case 1:
                // Example: a densityDpi of 400 gives 0.25.
                return 100.0f / displayMetrics.densityDpi;
            default:
                return super.calculateSpeedPerPixel(displayMetrics);
        }
    }

    @Override
    public final int calculateTimeForScrolling(int distance) {
        switch (this.kind) {
            case 1:
                // Whatever the base class returns, the value never exceeds 100.
                return Math.min(100, super.calculateTimeForScrolling(distance));
            default:
                return super.calculateTimeForScrolling(distance);
        }
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        switch (this.kind) {
            case 0:
                ((CarouselLayoutManager) this.target).getClass();
                return null;
            default:
                return super.computeScrollVectorForPosition(targetPosition);
        }
    }

    @Override
    public final void onTargetFound(View view, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
        switch (this.kind) {
            case 1:
                SnapHelper helper = (SnapHelper) this.target;
                int[] distances = helper.calculateDistanceToFinalSnap(getLayoutManager(), view);
                int dx = distances[0];
                int dy = distances[1];
                // The larger of |dx| and |dy| drives the timing, e.g. dx -300 and dy 0 pass 300 to
                // calculateTimeForScrolling; if it returns its cap of 100, time is ceil(100 / 0.3356) = 298.
                int time = (int) Math.ceil(calculateTimeForScrolling(Math.max(Math.abs(dx), Math.abs(dy))) / 0.3356d);
                // A time of 0 or less leaves action untouched.
                if (time > 0) {
                    DecelerateInterpolator decelerateInterpolator = this.mDecelerateInterpolator;
                    action.update(dx, dy, time, decelerateInterpolator);
                    return;
                }
                return;
            default:
                super.onTargetFound(view, state, action);
                return;
        }
    }
}
