/*
 * Handles several shared buttons of BaseActivity screens with one class, choosing the action by
 * the kind fixed at construction. The actions are hiding the floating player, going back, opening
 * the login or cache-clearing screen, showing the sort dialog, or opening the sales plan screen.
 * Any kind above 4 opens SalesPlanActivity.
 */
package com.bridenia.View.activities;

import android.content.Intent;
import android.view.View;

import com.bridenia.R;
import com.bridenia.View.dialog.SortTrackDialog;
import com.bridenia.View.fragments.AdvancedSearchFragment;

public final class BaseClickListener implements View.OnClickListener {
    public final BaseActivity activity;
    public final int kind;

    public BaseClickListener(BaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.hideTopFloatingPlayerView(view);
                return;
            case 1:
                activity.onBackPressed();
                return;
            case 2:
                activity.startActivity(new Intent(activity, LoginActivity.class));
                return;
            case 3:
                activity.startActivity(new Intent(activity, ClearCacheActivity.class));
                // Only the cache screen gets this slide-in animation.
                activity.overridePendingTransition(R.anim.anim_dialog_from_right_appear, R.anim.anim_dialog_to_right_appear);
                return;
            case 4:
                // Casts MainActivity's active fragment. Kind 4 must be used only while an
                // AdvancedSearchFragment is active, or the cast throws ClassCastException.
                AdvancedSearchFragment frag = (AdvancedSearchFragment) MainActivity.getInstance().activeFrag;
                SortTrackDialog.show(activity, frag);
                return;
            default:
                activity.startActivity(new Intent(activity, SalesPlanActivity.class));
                return;
        }
    }
}
