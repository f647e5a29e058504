/*
 * Receives Slider value changes for SettingsActivity and, depending on the mode, applies them as
 * either the default seek speed or the seek rewind setting.
 */
package com.bridenia.View.activities;

import com.google.android.material.slider.Slider;

/**
 * 按 {@link #mode} 分派到 {@link SettingsActivity} 的 {@link Slider} 数值变化回调。
 */
public final class SettingsSliderListener implements Slider.OnChangeListener {

    public final int mode;
    public final SettingsActivity activity;

    public SettingsSliderListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        // Both branches cast to Slider and call applySliderValue, which makes the real mode
        // decision. The cast requires that the listener be attached to a Slider.
        switch (mode) {
            case 0:
                applySliderValue((Slider) slider, value, fromUser);
                break;
            default:
                applySliderValue((Slider) slider, value, fromUser);
                break;
        }
    }

    /**
     * Mode 0 updates the default seek speed and any other mode updates the seek rewind. The value
     * and the fromUser flag pass through unchanged.
     */
    public final void applySliderValue(Slider slider, float value, boolean fromUser) {
        switch (mode) {
            case 0:
                activity.onSeekValueSlide(slider, value, fromUser);
                break;
            default:
                activity.onSeekRewindSlide(slider, value, fromUser);
                break;
        }
    }
}
