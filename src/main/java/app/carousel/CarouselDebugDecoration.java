/*
 * Draws one line along an edge of a carousel for each entry in items, over the RecyclerView's
 * content. The RecyclerView's layout manager must be a CarouselLayoutManager; each draw reads F0
 * and the manager's CarouselState q again to choose the line's direction and end points.
 */
package app.carousel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.recyclerview.widget.L_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.a0_2;

import com.google.android.material.carousel.CarouselLayoutManager;

import app.graphics.ColorMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CarouselDebugDecoration extends L_2 {
    public final List<DebugLine> items;
    public final Paint strokePaint;

    public CarouselDebugDecoration() {
        Paint paint = new Paint();
        this.strokePaint = paint;
        this.items = Collections.unmodifiableList(new ArrayList<>());
        paint.setStrokeWidth(5.0f);
        paint.setColor(-65281);
    }

    @Override
    public final void onDrawOver(Canvas canvas, RecyclerView recyclerView, a0_2 state) {
        super.onDrawOver(canvas, recyclerView, state);
        Paint paint = this.strokePaint;
        // The stroke width from the dimension resource replaces the 5.0f set in the constructor on
        // every draw.
        paint.setStrokeWidth(recyclerView.getResources().getDimension(2131099923));
        for (DebugLine line : this.items) {
            line.getClass();
            ThreadLocal scratch = ColorMath.scratch;
            // Blend of magenta and blue at ratio 0.
            float inverseRatio = 1.0f - 0.0f;
            // With ratio 0, each channel is the first color's channel times 1 plus the second
            // color's times 0, so the paint keeps the color the constructor gave it.
            float alpha = Color.alpha(-65281) * inverseRatio;
            float blendedAlpha = Color.alpha(-16776961) * 0.0f + alpha;
            float red = Color.red(-65281) * inverseRatio;
            float blendedRed = Color.red(-16776961) * 0.0f + red;
            float green = Color.green(-65281) * inverseRatio;
            float blendedGreen = Color.green(-16776961) * 0.0f + green;
            float blue = Color.blue(-65281) * inverseRatio;
            paint.setColor(Color.argb((int) blendedAlpha, (int) blendedRed, (int) blendedGreen, (int) (Color.blue(-16776961) * 0.0f + blue)));
            // When F0 returns true, a vertical line is drawn at x 0; with q.mode not 0 it runs
            // from manager.F() to manager.o minus C(), and otherwise from 0 to o.
            if (((CarouselLayoutManager) recyclerView.getLayoutManager()).F0()) {
                CarouselState carouselState = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
                int top = carouselState.mode != 0 ? carouselState.manager.F() : 0;
                CarouselState carouselState2 = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
                canvas.drawLine(0.0f, top, 0.0f, carouselState2.mode != 0 ? carouselState2.manager.o - carouselState2.manager.C() : carouselState2.manager.o, paint);
            } else {
                // Otherwise a horizontal line is drawn at y 0; when q.mode is 0 it runs from D()
                // to n minus E(), and in other modes from 0 to n.
                CarouselState carouselState3 = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
                int left = carouselState3.mode == 0 ? carouselState3.manager.D() : 0;
                CarouselState carouselState4 = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
                canvas.drawLine(left, 0.0f, carouselState4.mode == 0 ? carouselState4.manager.n - carouselState4.manager.E() : carouselState4.manager.n, 0.0f, paint);
            }
        }
    }
}
