/*
 * Routes a view click for a MediaInfoListAdapter, chosen by kind. Kind 0 downloads all accessible
 * media and any other kind opens SalesPlanActivity.
 */
package com.bridenia.View.adapter;

import android.content.Intent;
import android.view.View;

import com.bridenia.View.activities.SalesPlanActivity;

public final class MediaInfoClickListener implements View.OnClickListener {
    public final MediaInfoListAdapter adapter;
    public final int kind;

    public MediaInfoClickListener(MediaInfoListAdapter mediaInfoListAdapter, int i) {
        this.kind = i;
        this.adapter = mediaInfoListAdapter;
    }

    public final void onClick(View view) {
        MediaInfoListAdapter mediaInfoListAdapter = this.adapter;
        switch (this.kind) {
            case 0:
                mediaInfoListAdapter.downloadAllAccessible();
                return;
            default:
                mediaInfoListAdapter.context.startActivity(new Intent(mediaInfoListAdapter.context, SalesPlanActivity.class));
                return;
        }
    }
}
