/*
 * Handles checked-state changes for two SettingsActivity switches. For a Chip, it relays the
 * change to the listener that the Chip holds.
 */
package com.bridenia.View.activities;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

/**
 * 按 {@link #mode} 分派 {@link SettingsActivity} 的开关切换，或转发给 {@link Chip} 的选中监听。
 */
public final class SettingsCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final int mode;
    /**
     * Typed as KeyEvent.Callback so that both an Activity and a Chip fit. The casts in
     * onCheckedChanged need a SettingsActivity for modes 0 and 1 and a Chip otherwise.
     */
    public final KeyEvent.Callback view;

    public SettingsCheckedListener(KeyEvent.Callback view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (mode) {
            case 0:
                SettingsActivity.onFirstCheckedChanged((SettingsActivity) view, compoundButton, isChecked);
                break;
            case 1:
                SettingsActivity.onSecondCheckedChanged((SettingsActivity) view, compoundButton, isChecked);
                break;
            default:
                Chip chip = (Chip) view;
                // The Chip's listener is read on each change, so replacing or clearing it later
                // takes effect without rebuilding this object. When it is null, the change is
                // dropped.
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = chip.j;
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(compoundButton, isChecked);
                    break;
                }
                break;
        }
    }
}
