/*
 * Serves MainActivity both as the callback of its API replies and as the item-selected listener
 * of its bottom navigation. A mode chosen at construction decides which reply handler runs.
 */
package com.bridenia.View.activities;

import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.bridenia.Api.ApiService;
import com.google.android.material.navigation.NavigationBarView;

import org.json.JSONObject;

/**
 * 按 {@link #mode} 分派到 {@link MainActivity} 的信息回调。
 */
public final class MainInfoCallback implements ApiService.OnInfoReceived, NavigationBarView.OnItemSelectedListener {

    public final int mode;
    public final MainActivity activity;

    public MainInfoCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onReceived(boolean success, JSONObject jsonObject) {
        // Mode 0 goes to the first handler and anything else to the second. The success flag and
        // the JSON are passed on as received.
        switch (mode) {
            case 0:
                MainActivity.onFirstInfoReceived(activity, success, jsonObject);
                break;
            default:
                MainActivity.onSecondInfoReceived(activity, success, jsonObject);
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return MainActivity.handleNavigationItem(activity, item);
    }
}
