/*
 * Sends a button click to one of four dialog handlers chosen by caseIndex, so one class can serve
 * as the button listener for several dialogs. Indexes 0 to 2 go to the feedback, SD-card hint and
 * track-list handlers. Every other value, including the 3 that UpdateDialog passes, goes to
 * UpdateDialog.dismissDialog.
 */
package com.bridenia.View.dialog;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class DialogButtonClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final int caseIndex;

    public DialogButtonClickListener(AlertDialog dialog, int caseIndex) {
        this.caseIndex = caseIndex;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View ignoredView) {
        switch (this.caseIndex) {
            case 0:
                SendFeedbackDialog.onCancelFeedbackClick(this.dialog, ignoredView);
                return;
            case 1:
                TakeAccessSdCardPermissionHint.onHintDismissClick(this.dialog, ignoredView);
                return;
            case 2:
                TrackListDialog.onCancelTrackListClick(this.dialog, ignoredView);
                return;
            default:
                UpdateDialog.dismissDialog(this.dialog, ignoredView);
        }
    }
}
