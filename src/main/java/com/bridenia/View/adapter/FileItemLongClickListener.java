/*
 * Forwards a long click to the adapter's processLongClick, using the file id, position and holder
 * captured at creation.
 */
package com.bridenia.View.adapter;

import android.view.View;

public final class FileItemLongClickListener implements View.OnLongClickListener {
    public final FileCacheAdapter adapter;
    public final int position;
    public final FileCacheAdapter.FileViewHolder holder;
    public final int fileId;

    public FileItemLongClickListener(int fileId, int position, FileCacheAdapter.FileViewHolder holder, FileCacheAdapter adapter) {
        this.adapter = adapter;
        this.fileId = fileId;
        this.position = position;
        this.holder = holder;
    }

    public final boolean onLongClick(View view) {
        // Android treats a true result as the long click being consumed, so the adapter method's
        // return value decides this.
        return this.adapter.processLongClick(this.fileId, this.holder, this.position, view);
    }
}
