/*
 * Defers a call by kind. Kind 0 retries the download of the media (position is its id) unless
 * its file is cached meanwhile; enqueueDownload skips an id already queued. Any other kind hands
 * the position (a result code) and payload to a profile installer's diagnostics callback.
 */
package com.bridenia.View.adapter;

import androidx.profileinstaller.ProfileInstaller;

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
    public MediaInfoRunnable(Object target, int position, Serializable media, int kind) {
        this.kind = kind;
        this.target = target;
        this.position = position;
        this.media = media;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                MediaInfoListAdapter adapter = (MediaInfoListAdapter) this.target;
                if (!adapter.isMediaFileAlreadyDownloaded(this.position)) {
                    adapter.enqueueDownload((Media) this.media);
                }
                return;
            default:
                // In this branch the target must be the diagnostics callback, and the payload is
                // passed on uncast.
                ProfileInstaller.DiagnosticsCallback diagnostics = (ProfileInstaller.DiagnosticsCallback) this.target;
                diagnostics.onResultReceived(this.position, this.media);
                return;
        }
    }
}
