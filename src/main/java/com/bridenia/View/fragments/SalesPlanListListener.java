/*
 * Callback object for SalesPlanListFragment. onRefresh() always reloads the layout and credits
 * whatever kind is, and onReceived saves a credit reply and redraws.
 */
package com.bridenia.View.fragments;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.ObjectModel.UserClient;

import org.json.JSONObject;

public final class SalesPlanListListener implements SwipeRefreshLayout.OnRefreshListener, ApiService.OnInfoReceived {
    public final int kind;
    public final SalesPlanListFragment fragment;

    public SalesPlanListListener(SalesPlanListFragment salesPlanListFragment, int i) {
        this.kind = i;
        this.fragment = salesPlanListFragment;
    }

    @Override
    public final void onRefresh() {
        this.fragment.reloadLayoutAndCredits();
    }

    @Override
    public final void onReceived(boolean ok, JSONObject result) {
        // The resume (kind 1) and reload (other kinds) credit replies are handled alike: on
        // success the credit is saved and the layout redrawn.
        if (ok) {
            UserClient.saveUserCredits(this.fragment.getContext(), result);
            this.fragment.updateCreditLayout();
        }
    }
}
