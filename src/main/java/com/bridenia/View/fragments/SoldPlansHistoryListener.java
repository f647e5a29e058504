/*
 * Callback object that SoldPlansHistoryFragment uses in two roles. Registered on the swipe-refresh
 * layout, its onRefresh() runs refresh again; passed to ApiService.getUserSoldPlan, its onReceived
 * forwards the success flag and reply to onRefreshResponse.
 */
package com.bridenia.View.fragments;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bridenia.Api.ApiService;

import org.json.JSONObject;

public final class SoldPlansHistoryListener implements ApiService.OnInfoReceived, SwipeRefreshLayout.OnRefreshListener {
    public final SoldPlansHistoryFragment fragment;

    public SoldPlansHistoryListener(SoldPlansHistoryFragment soldPlansHistoryFragment) {
        this.fragment = soldPlansHistoryFragment;
    }

    @Override
    public final void onRefresh() {
        this.fragment.refresh();
    }

    @Override
    public final void onReceived(boolean ok, JSONObject result) {
        SoldPlansHistoryFragment.onRefreshResponse(this.fragment, ok, result);
    }
}
