/*
 * Bridges two listener interfaces to InboxMessageActivity. The end of the init-and-load step and
 * clicks on inbox list items both arrive here and go unchanged to the activity's static handlers.
 */
package com.bridenia.View.activities;

import android.view.View;

import com.bridenia.View.misc.OnItemClickListener;

/**
 * 转发 {@link InboxMessageActivity} 的加载完成与列表项点击回调。
 */
public final class InboxMessageCallback implements listener.CompletionListener, OnItemClickListener.OnItemClickCallback {

    public final InboxMessageActivity activity;

    public InboxMessageCallback(InboxMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompleted() {
        InboxMessageActivity.onInitAndLoadDataCompleted(activity);
    }

    @Override
    public void onItemClicked(View view, int position, int extra) {
        // The position and extra values are passed through as received, with no range check.
        InboxMessageActivity.onInboxItemClicked(activity, view, position, extra);
    }
}
