/*
 * Routes three callbacks into static handlers of BookmarkFragment, always with the held fragment
 * as first argument. onRefresh() goes to handleRefreshRequest, onItemClicked goes to handleItemClick, and
 * the ApiService onLoad result goes to handleDataRefreshed.
 */
package com.bridenia.View.fragments;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bridenia.Api.ApiService;
import com.bridenia.View.misc.OnItemClickListener;

public final class BookmarkFragmentListener implements SwipeRefreshLayout.OnRefreshListener,
        ApiService.OnInfoProcessed, OnItemClickListener.OnItemClickCallback {
    public final  BookmarkFragment fragment;

    public BookmarkFragmentListener(BookmarkFragment bookmarkFragment) {
        this.fragment = bookmarkFragment;
    }

    @Override
    public final void onRefresh() {
        BookmarkFragment.handleRefreshRequest(this.fragment);
    }

    @Override
    public final void onItemClicked(View view, int i, int i1) {
        // Both int arguments are passed through in the same order.
        BookmarkFragment.handleItemClick(this.fragment, view, i, i1);
    }

    @Override
    public final void onLoad(boolean ok) {
        BookmarkFragment.handleDataRefreshed(this.fragment, ok);
    }
}
