/*
 * Forwards clicks on two UserProfileActivity views to the activity's static handlers, picked by a
 * mode fixed when the listener is created.
 */
package com.bridenia.View.activities;

import android.view.View;

/**
 * 按 {@link #mode} 分派到 {@link UserProfileActivity} 的点击回调。
 */
public final class UserProfileClickListener implements View.OnClickListener {

    public final int mode;
    public final UserProfileActivity activity;

    public UserProfileClickListener(UserProfileActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 selects onBackButtonClick. All other values select showLogoutConfirm.
        switch (mode) {
            case 0:
                UserProfileActivity.onBackButtonClick(activity, view);
                break;
            default:
                UserProfileActivity.showLogoutConfirm(activity, view);
                break;
        }
    }
}
