/*
 * Callback object for DownloadHistoryFragment with two roles. a() calls the fragment's public
 * refresh directly, while onReceived passes the success flag and JSON reply to the static
 * handleHistoryResponse.
 */
package com.bridenia.View.fragments;

import com.bridenia.Api.ApiService;

import org.json.JSONObject;

public final /* synthetic */ class DownloadHistoryFragmentListener implements y0.j_2, ApiService.OnInfoReceived {
    public final  DownloadHistoryFragment fragment;

    public /* synthetic */ DownloadHistoryFragmentListener(DownloadHistoryFragment downloadHistoryFragment) {
        this.fragment = downloadHistoryFragment;
    }

    @Override
    public final void a() {
        this.fragment.refresh();
    }

    @Override
    public final void onReceived(boolean z, JSONObject jSONObject) {
        DownloadHistoryFragment.handleHistoryResponse(this.fragment, z, jSONObject);
    }
}
