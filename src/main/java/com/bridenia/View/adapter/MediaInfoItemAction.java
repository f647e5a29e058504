/*
 * Binds an adapter and a media id (position) so that dispatch(i) passes a download progress value
 * to MediaInfoListAdapter.progressDownload. Kind 0 is the listener re-attached on bind and any
 * other kind the one set on enqueue; both report the same way.
 */
package com.bridenia.View.adapter;

public final class MediaInfoItemAction {
    public final MediaInfoListAdapter adapter;
    public final int kind;
    public final int position;

    /**
     * The kind is the third constructor argument, and the position is the second.
     */
    public MediaInfoItemAction(MediaInfoListAdapter mediaInfoListAdapter, int i, int i2) {
        this.kind = i2;
        this.adapter = mediaInfoListAdapter;
        this.position = i;
    }

    public final void dispatch(int i) {
        int i2 = this.position;
        switch (this.kind) {
            case 0:
                this.adapter.progressDownload(i, i2);
                return;
            default:
                this.adapter.progressDownload(i, i2);
                return;
        }
    }
}
