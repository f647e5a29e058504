/*
 * A row's click listener: it hands the clicked view and the two ints fixed at construction (an id
 * and a position, or an id and a kind, as each adapter chooses) to its OnItemClickCallback.
 */
package com.bridenia.View.misc;

import android.view.View;

public class OnItemClickListener implements View.OnClickListener {

    public interface OnItemClickCallback {
        void onItemClicked(View view, int first, int second);
    }

    private final int first;
    private final int second;
    private final OnItemClickCallback callback;

    public OnItemClickListener(int first, int second, OnItemClickCallback callback) {
        this.first = first;
        this.second = second;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        if (callback != null) {
            callback.onItemClicked(view, first, second);
        }
    }
}
