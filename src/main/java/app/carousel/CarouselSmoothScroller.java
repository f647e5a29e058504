/*
 * Scroller whose behaviour is chosen by kind, with target cast to the type that kind expects. Kind
 * 0 holds a CarouselLayoutManager and answers 0 from b and c and null from f. Kind 1 holds an A_2
 * helper whose b method yields x and y distances for a target view; h turns these into a
 * decelerating action whose duration comes from e, which this class caps at 100. Other kinds, and
 * methods a kind doesn't override, defer to y_2.
 */
package app.carousel;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.A_2;
import androidx.recyclerview.widget.Y_2;
import androidx.recyclerview.widget.y_2;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselSmoothScroller extends y_2 {
    public final int kind;
    public final Object target;

    public CarouselSmoothScroller(Object obj, Context context, int kind) {
        super(context);
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public int b(View view, int preference) {
        switch (this.kind) {
            case 0:
                ((CarouselLayoutManager) this.target).getClass();
                return 0;
            default:
                return super.b(view, preference);
        }
    }

    @Override
    public int c(View view, int preference) {
        switch (this.kind) {
            case 0:
                ((CarouselLayoutManager) this.target).getClass();
                return 0;
            default:
                return super.c(view, preference);
        }
    }

    @Override
    public final float d(DisplayMetrics displayMetrics) {
        switch (this.kind) {
            case 1:
                // Example: a densityDpi of 400 gives 0.25.
                return 100.0f / displayMetrics.densityDpi;
            default:
                return super.d(displayMetrics);
        }
    }

    @Override
    public final int e(int distance) {
        switch (this.kind) {
            case 1:
                // Whatever the base class returns, the value never exceeds 100.
                return Math.min(100, super.e(distance));
            default:
                return super.e(distance);
        }
    }

    @Override
    public PointF f(int targetPosition) {
        switch (this.kind) {
            case 0:
                ((CarouselLayoutManager) this.target).getClass();
                return null;
            default:
                return super.f(targetPosition);
        }
    }

    @Override
    public final void h(View view, Y_2 action) {
        switch (this.kind) {
            case 1:
                A_2 helper = (A_2) this.target;
                int[] distances = helper.b(helper.a.getLayoutManager(), view);
                int dx = distances[0];
                int dy = distances[1];
                // The larger of |dx| and |dy| drives the timing, e.g. dx -300 and dy 0 pass 300 to
                // e; if e returns its cap of 100, time is ceil(100 / 0.3356) = 298.
                int time = (int) Math.ceil(e(Math.max(Math.abs(dx), Math.abs(dy))) / 0.3356d);
                // A time of 0 or less leaves action untouched.
                if (time > 0) {
                    DecelerateInterpolator decelerateInterpolator = this.j;
                    action.a = dx;
                    action.b = dy;
                    action.c = time;
                    action.e = decelerateInterpolator;
                    action.f = true;
                    return;
                }
                return;
            default:
                super.h(view, action);
                return;
        }
    }
}
