/*
 * Forwards a long click to the adapter's processLongClick, using the position, column and holder
 * captured at creation.
 */
package com.bridenia.View.adapter;

import android.view.View;

public final class FileItemLongClickListener implements View.OnLongClickListener {
    public final FileCacheAdapter adapter;
    public final int column;
    public final FileCacheAdapter.FileViewHolder holder;
    public final int position;

    public FileItemLongClickListener(int i, int i2, FileCacheAdapter.FileViewHolder fileViewHolder, FileCacheAdapter fileCacheAdapter) {
        this.adapter = fileCacheAdapter;
        this.position = i;
        this.column = i2;
        this.holder = fileViewHolder;
    }

    public final boolean onLongClick(View view) {
        // Android treats a true result as the long click being consumed, so the adapter method's
        // return value decides this.
        return this.adapter.processLongClick(this.position, this.holder, this.column, view);
    }
}
