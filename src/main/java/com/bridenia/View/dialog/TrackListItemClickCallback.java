/*
 * Adapts the item-click callback interface to TrackListDialog.onTrackListSelected. It captures the
 * item list, activity, section id, dialog and image view at construction and adds the clicked
 * view, item id and group id at click time. The captured references are final, so a new instance
 * is needed if any of them must change.
 */
package com.bridenia.View.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.bridenia.View.misc.OnItemClickListener;

import java.util.ArrayList;

public final class TrackListItemClickCallback implements OnItemClickListener.OnItemClickCallback {
    public final ArrayList items;
    public final Activity activity;
    public final int sectionId;
    public final AlertDialog dialog;
    public final ImageView imageView;

    public TrackListItemClickCallback(ArrayList items, Activity activity, int sectionId, AlertDialog dialog, ImageView imageView) {
        this.items = items;
        this.activity = activity;
        this.sectionId = sectionId;
        this.dialog = dialog;
        this.imageView = imageView;
    }

    @Override
    public final void onItemClicked(View ignoredView, int itemId, int groupId) {
        TrackListDialog.onTrackListSelected(this.items, this.activity, this.sectionId, this.dialog, this.imageView, ignoredView, itemId, groupId);
    }
}
