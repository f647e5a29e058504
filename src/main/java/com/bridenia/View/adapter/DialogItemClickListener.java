/*
 * Dispatches a dialog button or item click by kind. Kinds 0 and 1 dismiss MediaInfoListAdapter's
 * Wi-Fi warning dialog, and any other kind goes to AlbumActivity.onRemoveTrackListConfirmed. The target must be
 * the matching type for its kind.
 */
package com.bridenia.View.adapter;

import android.content.DialogInterface;

import com.bridenia.View.activities.AlbumActivity;

public final class DialogItemClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogItemClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The dialog and the index Android passes in are forwarded unchanged to the chosen handler.
     */
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                ((MediaInfoListAdapter) this.target).alertWifiDownload.dismiss();
                return;
            case 1:
                ((MediaInfoListAdapter) this.target).alertWifiDownload.dismiss();
                return;
            default:
                AlbumActivity albumActivity = (AlbumActivity) this.target;
                AlbumActivity.onRemoveTrackListConfirmed(albumActivity, dialogInterface, i);
                return;
        }
    }
}
