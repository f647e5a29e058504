/*
 * Callback object that SoldPlansHistoryFragment uses in two roles. Registered on the swipe-refresh
 * layout, its a() runs refresh again; passed to ApiService.getUserSoldPlan, its onReceived
 * forwards the success flag and reply to onRefreshResponse.
 */
package com.bridenia.View.fragments;

import com.bridenia.Api.ApiService;

import org.json.JSONObject;

public final /* synthetic */ class SoldPlansHistoryListener implements ApiService.OnInfoReceived, y0.j_2 {
    public final /* synthetic */ SoldPlansHistoryFragment fragment;

    public /* synthetic */ SoldPlansHistoryListener(SoldPlansHistoryFragment soldPlansHistoryFragment) {
        this.fragment = soldPlansHistoryFragment;
    }

    @Override
    public final void a() {
        this.fragment.refresh();
    }

    @Override
    public final void onReceived(boolean z, JSONObject jSONObject) {
        SoldPlansHistoryFragment.onRefreshResponse(this.fragment, z, jSONObject);
    }
}
