/*
 * A stand-in for the glide slider library (com.glide.slider.library), written for this project:
 * a slide with a description line over the bottom of its image.
 */
package com.glide.slider.library.slidertypes;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TextSliderView extends BaseSliderView {
    public static final String DESCRIPTION_TAG = "glide_slider_description";

    public TextSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        FrameLayout frame = bindImage();
        TextView text = new TextView(getContext());
        text.setTag(DESCRIPTION_TAG);
        String description = getDescription();
        text.setText(description);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0x77000000);
        text.setPadding(16, 8, 16, 8);
        text.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
        frame.addView(text, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        return frame;
    }
}
