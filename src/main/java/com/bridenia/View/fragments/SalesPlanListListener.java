/*
 * Callback object for SalesPlanListFragment. a() always calls refreshLayout whatever kind is,
 * while onReceived uses kind to choose which static handler gets an ApiService reply.
 */
package com.bridenia.View.fragments;

import com.bridenia.Api.ApiService;

import org.json.JSONObject;

public final /* synthetic */ class SalesPlanListListener implements y0.j_2, ApiService.OnInfoReceived {
    public final /* synthetic */ int kind;
    public final /* synthetic */ SalesPlanListFragment fragment;

    public /* synthetic */ SalesPlanListListener(SalesPlanListFragment salesPlanListFragment, int i) {
        this.kind = i;
        this.fragment = salesPlanListFragment;
    }

    @Override
    public final void a() {
        SalesPlanListFragment.refreshLayout(this.fragment);
    }

    @Override
    public final void onReceived(boolean z, JSONObject jSONObject) {
        // kind 1 goes to onResumeCreditsResult; 0 and every other value go to onLoadCreditsResult.
        // A listener built for the load handler must therefore not be given 1.
        switch (this.kind) {
            case 1:
                SalesPlanListFragment.onResumeCreditsResult(this.fragment, z, jSONObject);
                return;
            default:
                SalesPlanListFragment.onLoadCreditsResult(this.fragment, z, jSONObject);
                return;
        }
    }
}
