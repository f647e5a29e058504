/*
 * Bridges two listener interfaces to InboxMessageActivity. A pull-to-refresh and clicks on inbox
 * list items both arrive here and go unchanged to the activity's handlers.
 */
package com.bridenia.View.activities;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bridenia.View.misc.OnItemClickListener;

/**
 * 转发 {@link InboxMessageActivity} 的加载完成与列表项点击回调。
 */
public final class InboxMessageCallback implements SwipeRefreshLayout.OnRefreshListener, OnItemClickListener.OnItemClickCallback {

    public final InboxMessageActivity activity;

    public InboxMessageCallback(InboxMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.onRefreshLayout();
    }

    @Override
    public void onItemClicked(View view, int position, int extra) {
        // The position and extra values are passed through as received, with no range check.
        activity.onMessageItemClick(view, position, extra);
    }
}
