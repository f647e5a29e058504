/*
 * Maps an AlbumActivity button click to a static handler by kind. 0 goes to onBackClick, 1 to
 * onSortClick, 2 to onDownloadAllClick, and any other value to onCancelAllDownloadsClick. The kind
 * passed in must match the button the listener is attached to.
 */
package com.bridenia.View.activities;

import android.view.View;

public final class AlbumClickListener implements View.OnClickListener {
    public final AlbumActivity activity;
    public final int kind;

    public AlbumClickListener(AlbumActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                AlbumActivity.onBackClick(activity, view);
                return;
            case 1:
                AlbumActivity.onSortClick(activity, view);
                return;
            case 2:
                AlbumActivity.onDownloadAllClick(activity, view);
                return;
            default:
                AlbumActivity.onCancelAllDownloadsClick(activity, view);
                return;
        }
    }
}
