/*
 * Handles checked-state changes for two SettingsActivity switches. A Chip relays its changes to
 * its own listener itself.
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
                ((SettingsActivity) view).onAutoDownloadToggled(compoundButton, isChecked);
                break;
            case 1:
                ((SettingsActivity) view).onSeekSwitchToggled(compoundButton, isChecked);
                break;
            default:
                // A Chip hands its checked changes to its own listener (a private field of the
                // library's Chip), so nothing is left to forward here.
                break;
        }
    }
}
