/*
 * Forwards a click to a handler on AboutUsActivity, chosen by the kind given at
 * construction. Kind 0 calls onCheckVersionClick, kind 1 calls onUpdateCheckClick, and any other
 * value calls onShowIntroClick.
 */
package com.bridenia.View.activities;

import android.view.View;

public final class AboutUsClickListener implements View.OnClickListener {
    public final AboutUsActivity activity;
    public final int kind;

    public AboutUsClickListener(AboutUsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.onCheckVersionClick(view);
                return;
            case 1:
                activity.onUpdateCheckClick(view);
                return;
            default:
                activity.onShowIntroClick(view);
                return;
        }
    }
}
