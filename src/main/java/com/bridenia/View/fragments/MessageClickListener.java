/*
 * Click listener for MessageFragment: kind 0 sends the click to onCloseClicked and every other
 * kind sends it to onDeleteClicked of the held fragment, with the clicked view.
 */
package com.bridenia.View.fragments;

import android.view.View;

public final class MessageClickListener implements View.OnClickListener {
    public final int kind;
    public final MessageFragment fragment;

    public MessageClickListener(MessageFragment messageFragment, int i) {
        this.kind = i;
        this.fragment = messageFragment;
    }

    @Override
    public final void onClick(View view) {
        // Any value other than 0, not only 1, takes the delete path.
        switch (this.kind) {
            case 0:
                this.fragment.onCloseClicked(view);
                return;
            default:
                this.fragment.onDeleteClicked(view);
                return;
        }
    }
}
