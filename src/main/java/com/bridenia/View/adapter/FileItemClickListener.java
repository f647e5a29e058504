/*
 * Forwards a row click to the adapter's processItemClick, along with the file id, position and
 * holder captured when the listener was created. These values are fixed, so a listener
 * keeps its original position even if the row later moves.
 */
package com.bridenia.View.adapter;

import android.view.View;

public final class FileItemClickListener implements View.OnClickListener {
    public final FileCacheAdapter adapter;
    public final int position;
    public final FileCacheAdapter.FileViewHolder holder;
    public final int fileId;

    public FileItemClickListener(int fileId, int position, FileCacheAdapter.FileViewHolder holder, FileCacheAdapter adapter) {
        this.adapter = adapter;
        this.fileId = fileId;
        this.position = position;
        this.holder = holder;
    }

    public final void onClick(View view) {
        this.adapter.processItemClick(this.fileId, this.position, this.holder, view);
    }
}
