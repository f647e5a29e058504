/*
 * Callback object for DownloadHistoryFragment with two roles. onRefresh() calls the fragment's public
 * refresh directly, while onReceived passes the success flag and JSON reply to the static
 * handleHistoryResponse.
 */
package com.bridenia.View.fragments;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bridenia.Api.ApiService;

import org.json.JSONObject;

public final class DownloadHistoryFragmentListener implements SwipeRefreshLayout.OnRefreshListener, ApiService.OnInfoReceived {
    public final  DownloadHistoryFragment fragment;

    public DownloadHistoryFragmentListener(DownloadHistoryFragment downloadHistoryFragment) {
        this.fragment = downloadHistoryFragment;
    }

    @Override
    public final void onRefresh() {
        this.fragment.refresh();
    }

    @Override
    public final void onReceived(boolean ok, JSONObject result) {
        DownloadHistoryFragment.handleHistoryResponse(this.fragment, ok, result);
    }
}
