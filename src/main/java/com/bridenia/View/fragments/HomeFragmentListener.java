/*
 * Callback object for HomeFragment that holds only the fragment, so one instance can serve in all
 * three roles. ApiService replies go to applyUserCredit, item clicks go to onItemClicked with
 * both ints unchanged, and onRefresh() calls the fragment's refresh.
 */
package com.bridenia.View.fragments;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bridenia.Api.ApiService;
import com.bridenia.View.misc.OnItemClickListener;

import org.json.JSONObject;

public final class HomeFragmentListener implements ApiService.OnInfoReceived, OnItemClickListener.OnItemClickCallback, SwipeRefreshLayout.OnRefreshListener {
    public final  HomeFragment fragment;

    public HomeFragmentListener(HomeFragment homeFragment) {
        this.fragment = homeFragment;
    }

    @Override
    public final void onRefresh() {
        this.fragment.refresh();
    }

    @Override
    public final void onItemClicked(View view, int position, int layoutIndex) {
        this.fragment.onItemClicked(view, position, layoutIndex);
    }

    @Override
    public final void onReceived(boolean ok, JSONObject result) {
        this.fragment.applyUserCredit(ok, result);
    }
}
