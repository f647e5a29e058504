/*
 * A media row's tap: opens the player for that media within its album, through the sign-in and
 * access checks of MediaUtil.gotoPlayerActivity.
 */
package com.bridenia.View.misc;

import android.app.Activity;
import android.view.View;

import app.update.MediaUtil;

public class TrackClickListener implements OnItemClickListener.OnItemClickCallback {

    private final Activity activity;

    public TrackClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClicked(View view, int mediaId, int albumId) {
        if (activity != null) {
            MediaUtil.gotoPlayerActivity(activity, mediaId, albumId);
        }
    }
}
