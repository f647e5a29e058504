/*
 * Serves as the click listener for two LoginActivity controls, forwarding the clicked view to one
 * of two static handlers picked by a mode fixed at construction.
 */
package com.bridenia.View.activities;

import android.view.View;

/**
 * 按 {@link #mode} 分派到 {@link LoginActivity} 的点击回调。
 */
public final class LoginClickListener implements View.OnClickListener {

    public final int mode;
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 selects onFirstClick. Any other value selects onSecondClick.
        switch (mode) {
            case 0:
                LoginActivity.onFirstClick(activity, view);
                break;
            default:
                LoginActivity.onSecondClick(activity, view);
                break;
        }
    }
}
