/*
 * Forwards a row click to one of two adapters. Each constructor fixes kind, adapter and the
 * meaning of extra. Kind 0 comes from MediaInfoListAdapter with a TrackViewHolder, and kind 1
 * comes from DownloadHistoryAdapter with a DownloadItem.
 */
package com.bridenia.View.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bridenia.DataModel.ObjectModel.DownloadItem;
import com.bridenia.DataModel.ObjectModel.Media;

public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final RecyclerView.Adapter adapter;
    /**
     * A TrackViewHolder for kind 0 or a DownloadItem for kind 1.
     */
    public final Object extra;
    public final Media media;

    /**
     * Kind is set only by the two constructors, so the casts in onClick always match the stored
     * objects.
     */
    public ItemClickListener(MediaInfoListAdapter mediaInfoListAdapter, Media media, MediaInfoListAdapter.TrackViewHolder trackViewHolder) {
        this.kind = 0;
        this.adapter = mediaInfoListAdapter;
        this.media = media;
        this.extra = trackViewHolder;
    }

    /**
     * The arguments arrive in a different order than in the first constructor; the DownloadItem
     * goes into extra.
     */
    public ItemClickListener(DownloadHistoryAdapter downloadHistoryAdapter, DownloadItem downloadItem, Media media) {
        this.kind = 1;
        this.adapter = downloadHistoryAdapter;
        this.extra = downloadItem;
        this.media = media;
    }

    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((MediaInfoListAdapter) adapter).onItemButtonClick(media, (MediaInfoListAdapter.TrackViewHolder) extra, view);
                return;
            // This branch runs only for kind 1, the DownloadHistoryAdapter case.
            default:
                ((DownloadHistoryAdapter) adapter).showDetailsDialog((DownloadItem) extra, media, view);
                return;
        }
    }
}
