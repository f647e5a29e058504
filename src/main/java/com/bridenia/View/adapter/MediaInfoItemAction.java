/*
 * Binds an adapter and a media id so that dispatch(progress) passes a download progress value
 * to MediaInfoListAdapter.progressDownload. Kind 0 is the listener re-attached on bind and any
 * other kind the one set on enqueue; both report the same way.
 */
package com.bridenia.View.adapter;

public final class MediaInfoItemAction {
    public final MediaInfoListAdapter adapter;
    public final int kind;
    public final int mediaId;

    public MediaInfoItemAction(MediaInfoListAdapter mediaInfoListAdapter, int mediaId, int kind) {
        this.kind = kind;
        this.adapter = mediaInfoListAdapter;
        this.mediaId = mediaId;
    }

    public final void dispatch(int progress) {
        switch (this.kind) {
            case 0:
                this.adapter.progressDownload(progress, mediaId);
                return;
            default:
                this.adapter.progressDownload(progress, mediaId);
                return;
        }
    }
}
