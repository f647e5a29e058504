/*
 * Defers a call by kind. Kind 0 calls MediaInfoListAdapter.onScheduleRetry with the position and
 * media. Any other kind hands the position and payload to the listener of a
 * progress.ProgressHolder.
 */
package com.bridenia.View.adapter;

import com.bridenia.DataModel.ObjectModel.Media;

import java.io.Serializable;

public final class MediaInfoRunnable implements Runnable {
    public final int kind;
    /**
     * The payload is typed as Serializable; it is cast to Media only in the kind 0 branch.
     */
    public final Serializable media;
    public final int position;
    public final Object target;

    /**
     * The kind is the last constructor argument.
     */
    public MediaInfoRunnable(Object obj, int i, Serializable serializable, int i2) {
        this.kind = i2;
        this.target = obj;
        this.position = i;
        this.media = serializable;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                MediaInfoListAdapter.onScheduleRetry((MediaInfoListAdapter) this.target, this.position, (Media) this.media);
                return;
            default:
                // In this branch the target must be a progress.ProgressHolder, and the payload is
                // passed on uncast.
                progress.ProgressHolder progressHolder = (progress.ProgressHolder) this.target;
                progressHolder.listener.notifyProgress(this.position, this.media);
                return;
        }
    }
}
