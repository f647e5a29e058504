/*
 * Applies window insets as padding on a view, using the insets for type mask 7 and raising the
 * left and right padding to at least the configured minimums.
 */
package app.update;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import android.view.View;

public final class MinPaddingInsetsListener implements OnApplyWindowInsetsListener {
    public final int minLeft;
    public final int minRight;

    public MinPaddingInsetsListener(int minLeft, int minRight) {
        this.minLeft = minLeft;
        this.minRight = minRight;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(7);
        int left = bars.left;
        int right = bars.right;
        // For example, minLeft 16 with a left inset of 0 gives 16, and with an inset of 48 gives
        // 48.
        int paddingLeft = Math.max(minLeft, left);
        int paddingRight = Math.max(minRight, right);
        int paddingTop = bars.top;
        view.setPadding(paddingLeft, paddingTop, paddingRight, bars.bottom);
        // Marks the insets as consumed rather than passing them on.
        return WindowInsetsCompat.CONSUMED;
    }
}
