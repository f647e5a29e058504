/*
 * Routes a view click to one of two MediaInfoListAdapter handlers, chosen by kind. Kind 0 goes to
 * onDownloadAllClick and any other kind goes to onSalesPlanClick.
 */
package com.bridenia.View.adapter;

import android.view.View;

public final class MediaInfoClickListener implements View.OnClickListener {
    public final MediaInfoListAdapter adapter;
    public final int kind;

    public MediaInfoClickListener(MediaInfoListAdapter mediaInfoListAdapter, int i) {
        this.kind = i;
        this.adapter = mediaInfoListAdapter;
    }

    public final void onClick(View view) {
        // The adapter is passed as an explicit argument because both handlers are static.
        MediaInfoListAdapter mediaInfoListAdapter = this.adapter;
        switch (this.kind) {
            case 0:
                MediaInfoListAdapter.onDownloadAllClick(mediaInfoListAdapter, view);
                return;
            default:
                MediaInfoListAdapter.onSalesPlanClick(mediaInfoListAdapter, view);
                return;
        }
    }
}
