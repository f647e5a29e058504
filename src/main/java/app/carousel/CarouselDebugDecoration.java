/*
 * Draws one line along an edge of a carousel for each entry in items, over the RecyclerView's
 * content. The RecyclerView's layout manager must be a CarouselLayoutManager; each draw reads isHorizontal
 * and a CarouselState for the manager's orientation again to choose the line's direction and end points.
 */
package app.carousel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CarouselDebugDecoration extends RecyclerView.ItemDecoration {
    public final List<Object> items;
    public final Paint strokePaint;

    public CarouselDebugDecoration() {
        Paint paint = new Paint();
        this.strokePaint = paint;
        this.items = Collections.unmodifiableList(new ArrayList<>());
        paint.setStrokeWidth(5.0f);
        paint.setColor(-65281);
    }

    @Override
    public final void onDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDrawOver(canvas, recyclerView, state);
        Paint paint = this.strokePaint;
        // The stroke width from the dimension resource replaces the 5.0f set in the constructor on
        // every draw.
        paint.setStrokeWidth(recyclerView.getResources().getDimension(com.google.android.material.R.dimen.m3_carousel_debug_keyline_width));
        for (Object line : this.items) {
            line.getClass();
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
            // When isHorizontal returns true, a vertical line is drawn at x 0; with mode not 0 it runs
            // from the top padding to the height minus the bottom padding, and otherwise from 0 to the height.
            if (((CarouselLayoutManager) recyclerView.getLayoutManager()).isHorizontal()) {
                CarouselState carouselState = new CarouselState(((CarouselLayoutManager) recyclerView.getLayoutManager()), ((CarouselLayoutManager) recyclerView.getLayoutManager()).getOrientation());
                int top = carouselState.mode != 0 ? carouselState.manager.getPaddingTop() : 0;
                CarouselState carouselState2 = new CarouselState(((CarouselLayoutManager) recyclerView.getLayoutManager()), ((CarouselLayoutManager) recyclerView.getLayoutManager()).getOrientation());
                canvas.drawLine(0.0f, top, 0.0f, carouselState2.mode != 0 ? carouselState2.manager.getHeight() - carouselState2.manager.getPaddingBottom() : carouselState2.manager.getHeight(), paint);
            } else {
                // Otherwise a horizontal line is drawn at y 0; when mode is 0 it runs from the left
                // padding to the width minus the right padding, and in other modes from 0 to the width.
                CarouselState carouselState3 = new CarouselState(((CarouselLayoutManager) recyclerView.getLayoutManager()), ((CarouselLayoutManager) recyclerView.getLayoutManager()).getOrientation());
                int left = carouselState3.mode == 0 ? carouselState3.manager.getPaddingLeft() : 0;
                CarouselState carouselState4 = new CarouselState(((CarouselLayoutManager) recyclerView.getLayoutManager()), ((CarouselLayoutManager) recyclerView.getLayoutManager()).getOrientation());
                canvas.drawLine(left, 0.0f, carouselState4.mode == 0 ? carouselState4.manager.getWidth() - carouselState4.manager.getPaddingRight() : carouselState4.manager.getWidth(), 0.0f, paint);
            }
        }
    }
}
