/*
 * Binds an adapter and a row position so that dispatch(i) can pass a value to one of two static
 * MediaInfoListAdapter hooks. Kind 0 goes to onBindDownloadProgress and any other kind goes to
 * onEnqueueProgress.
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
                MediaInfoListAdapter.onBindDownloadProgress(this.adapter, i2, i);
                return;
            default:
                MediaInfoListAdapter.onEnqueueProgress(this.adapter, i2, i);
                return;
        }
    }
}
