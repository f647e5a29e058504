package app.update;

import app.graphics.InsetValues;
import app.view.InsetsListener;
import app.view.ViewInsets;

import android.view.View;

public final class PaddingInsetsListener implements InsetsListener {
    public final int left;
    public final int top;
    public final int right;

    public PaddingInsetsListener(int left, int top, int right) {
        this.left = left;
        this.top = top;
        this.right = right;
    }

    @Override
    public final ViewInsets onApplyInsets(View view, ViewInsets insets) {
        InsetValues systemBars = insets.impl.getInsets(2);
        int bottom = systemBars.bottom;
        int paddingTop = top;
        int paddingRight = right;
        view.setPadding(left, paddingTop, paddingRight, bottom);
        return insets;
    }
}
