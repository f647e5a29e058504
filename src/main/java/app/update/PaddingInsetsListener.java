/*
 * Applies fixed left, top and right padding to a view and takes only the bottom padding from the
 * window insets for type mask 2.
 */
package app.update;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import android.view.View;

public final class PaddingInsetsListener implements OnApplyWindowInsetsListener {
    public final int left;
    public final int top;
    public final int right;

    public PaddingInsetsListener(int left, int top, int right) {
        this.left = left;
        this.top = top;
        this.right = right;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(2);
        int bottom = systemBars.bottom;
        int paddingTop = top;
        int paddingRight = right;
        view.setPadding(left, paddingTop, paddingRight, bottom);
        // The insets are returned unchanged, so they remain available to the rest of the dispatch.
        return insets;
    }
}
