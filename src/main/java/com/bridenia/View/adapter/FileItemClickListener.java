/*
 * Forwards a row click to the adapter's processItemClick, along with the position, column and
 * holder captured when the listener was created. These values are fixed, so a listener
 * keeps its original position even if the row later moves.
 */
package com.bridenia.View.adapter;

import android.view.View;

public final class FileItemClickListener implements View.OnClickListener {
    public final FileCacheAdapter adapter;
    public final int column;
    public final FileCacheAdapter.FileViewHolder holder;
    public final int position;

    public FileItemClickListener(int i, int i2, FileCacheAdapter.FileViewHolder fileViewHolder, FileCacheAdapter fileCacheAdapter) {
        this.adapter = fileCacheAdapter;
        this.position = i;
        this.column = i2;
        this.holder = fileViewHolder;
    }

    public final void onClick(View view) {
        this.adapter.processItemClick(this.position, this.column, this.holder, view);
    }
}
