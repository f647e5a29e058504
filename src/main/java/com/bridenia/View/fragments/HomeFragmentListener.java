/*
 * Callback object for HomeFragment that holds only the fragment, so one instance can serve in all
 * three roles. ApiService replies go to handleUserCredit, item clicks go to handleItemClick with
 * both ints unchanged, and a() calls the fragment's refresh.
 */
package com.bridenia.View.fragments;

import android.view.View;

import com.bridenia.Api.ApiService;
import com.bridenia.View.misc.OnItemClickListener;

import org.json.JSONObject;

public final /* synthetic */ class HomeFragmentListener implements ApiService.OnInfoReceived, OnItemClickListener.OnItemClickCallback, y0.j_2 {
    public final  HomeFragment fragment;

    public /* synthetic */ HomeFragmentListener(HomeFragment homeFragment) {
        this.fragment = homeFragment;
    }

    @Override
    public final void a() {
        this.fragment.refresh();
    }

    @Override
    public final void onItemClicked(View view, int i, int i2) {
        HomeFragment.handleItemClick(this.fragment, view, i, i2);
    }

    @Override
    public final void onReceived(boolean z, JSONObject jSONObject) {
        HomeFragment.handleUserCredit(this.fragment, z, jSONObject);
    }
}
