/*
 * One onReceived method serves two info-callback interfaces, so a single object can be handed to
 * either source and still reach MainActivity's handlers. A mode chosen at construction decides
 * which handler runs.
 */
package com.bridenia.View.activities;

import com.bridenia.Api.ApiService;

import org.json.JSONObject;

/**
 * 按 {@link #mode} 分派到 {@link MainActivity} 的信息回调。
 */
public final class MainInfoCallback implements ApiService.OnInfoReceived, callback.InfoCallback {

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
}
