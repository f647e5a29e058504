/*
 * A stand-in for the glide slider library (com.glide.slider.library), written for this project:
 * fades in the description of the slide that comes into view.
 */
package com.glide.slider.library.animations;

import android.view.View;

import com.glide.slider.library.slidertypes.TextSliderView;

public class DescriptionAnimation {

    public void onNextItemAppear(View slide) {
        View description = slide == null ? null : slide.findViewWithTag(TextSliderView.DESCRIPTION_TAG);
        if (description != null) {
            description.setAlpha(0f);
            description.animate().alpha(1f).setDuration(400).start();
        }
    }
}
