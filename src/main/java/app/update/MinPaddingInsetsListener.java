package app.update;

import app.graphics.InsetValues;
import app.view.InsetsListener;
import app.view.ViewInsets;

import android.view.View;

public final class MinPaddingInsetsListener implements InsetsListener {
    public final int minLeft;
    public final int minRight;

    public MinPaddingInsetsListener(int minLeft, int minRight) {
        this.minLeft = minLeft;
        this.minRight = minRight;
    }

    @Override
    public final ViewInsets onApplyInsets(View view, ViewInsets insets) {
        InsetValues bars = insets.impl.getInsets(7);
        int left = bars.left;
        int right = bars.right;
        int paddingLeft = Math.max(minLeft, left);
        int paddingRight = Math.max(minRight, right);
        int paddingTop = bars.top;
        view.setPadding(paddingLeft, paddingTop, paddingRight, bars.bottom);
        return ViewInsets.CONSUMED;
    }
}
