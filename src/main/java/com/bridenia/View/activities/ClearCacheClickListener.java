/*
 * Lets one View.OnClickListener class stand in for six ClearCacheActivity click handlers. The
 * activity and a mode are stored once, and every click forwards the clicked view to the handler
 * the mode selects.
 */
package com.bridenia.View.activities;

import android.view.View;

/**
 * 按 {@link #mode} 分派到 {@link ClearCacheActivity} 的点击回调。
 */
public final class ClearCacheClickListener implements View.OnClickListener {

    public final int mode;
    public final ClearCacheActivity activity;

    public ClearCacheClickListener(ClearCacheActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Modes 0 to 4 map one-to-one to the first five handlers. Mode 5 and every other value,
        // even a negative one, reach the sixth (onDeleteImageClick), so an out-of-range mode never throws here.
        switch (mode) {
            case 0:
                activity.onSelectAllImageClick(view);
                break;
            case 1:
                activity.onSelectAllLabelClick(view);
                break;
            case 2:
                activity.onCancelImageClick(view);
                break;
            case 3:
                activity.onCancelLabelClick(view);
                break;
            case 4:
                activity.onDeleteLabelClick(view);
                break;
            default:
                activity.onDeleteImageClick(view);
                break;
        }
    }
}
