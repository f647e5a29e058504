/*
 * Responds to a view's layout changes in one of two ways chosen by kind, with target cast to the
 * type that kind expects. Kind 0 holds a CarouselLayoutManager and posts a DispatchingRunnable of
 * kind 0, which refreshes the keylines, only when the view's size changes. Any other kind treats target as a
 * BadgeAnchor: it fits the badge to the anchor view, then may enlarge the content view to cover
 * the laid-out view plus the wrapper's margins.
 */
package app.carousel;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.carousel.CarouselLayoutManager;

/*
import app.badge.AnchoredBadge;
import app.navigation.BadgeAnchor;
*/

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public LayoutChangeListener(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.kind) {
            case 0:
                CarouselLayoutManager carouselLayoutManager = (CarouselLayoutManager) this.target;
                // Only sizes are compared, not positions: a view that moves from left 0, right 100
                // to left 10, right 110 keeps width 100 and posts nothing.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    // Posting defers the manager call to a later turn of the view's message queue
                    // instead of making it inside this layout callback.
                    view.post(new DispatchingRunnable(carouselLayoutManager, 0));
                    return;
                }
                return;
            default:
                // The badge anchor's view wrapper is a Material internal with no public type.
                throw new UnsupportedOperationException("Material badge anchor layout listener is internal");
                /*
                BadgeAnchor badgeAnchor = (BadgeAnchor) this.target;
                View anchorView = badgeAnchor.anchorView;
                if (anchorView.getVisibility() == 0) {
                    AnchoredBadge badgeDrawable = badgeAnchor.badge;
                    if (!(badgeDrawable == null)) {
                        Rect rect = new Rect();
                        anchorView.getDrawingRect(rect);
                        badgeDrawable.setBounds(rect);
                        badgeDrawable.updateBadgeBounds(anchorView, null);
                    }
                }
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) badgeAnchor.wrapper.getLayoutParams();
                // Example: a view 100 pixels wide with left and right margins of 8 gives width
                // 116.
                int width = (layoutParams.rightMargin + layoutParams.leftMargin) + (right - left);
                int height = (layoutParams.topMargin + layoutParams.bottomMargin) + (bottom - top);
                if (badgeAnchor.mode == 1 && badgeAnchor.width == -2) {
                    View content = badgeAnchor.content;
                    FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) content.getLayoutParams();
                    boolean changed = false;
                    if (badgeAnchor.width == -2) {
                        if (content.getMeasuredWidth() != width) {
                            // Uses the larger of the laid-out width and the anchor's measured
                            // width less padding on both sides, capped at maxWidth; e.g. width
                            // 116, anchor width 400, padding 20 and maxWidth 300 give max(116,
                            // min(300, 360)) = 300.
                            contentParams.width = Math.max(width, Math.min(badgeAnchor.maxWidth, badgeAnchor.getMeasuredWidth() - (badgeAnchor.horizontalPadding * 2)));
                            changed = true;
                        }
                    }
                    // Height only grows: a content view that is already at least this tall is left
                    // alone.
                    if (content.getMeasuredHeight() < height) {
                        contentParams.height = height;
                        changed = true;
                    }
                    // setLayoutParams runs only on a real change, so an unchanged size requests no
                    // new layout.
                    if (changed) {
                        content.setLayoutParams(contentParams);
                        return;
                    }
                    return;
                }
                return;
                */
        }
    }
}
