/*
 * Routes clicks on SettingsActivity items to one of three handlers, chosen by a mode fixed
 * when the listener is built.
 */
package com.bridenia.View.activities;

import android.view.View;

/**
 * 按 {@link #mode} 分派到 {@link SettingsActivity} 的设置项点击回调。
 */
public final class SettingsClickListener implements View.OnClickListener {

    public final int mode;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Modes 0 and 1 select the first two handlers. Every other value ends in onDirChooserClick.
        switch (mode) {
            case 0:
                activity.openDirectoryTree(view);
                break;
            case 1:
                activity.openClearCache(view);
                break;
            default:
                activity.onDirChooserClick(view);
                break;
        }
    }
}
