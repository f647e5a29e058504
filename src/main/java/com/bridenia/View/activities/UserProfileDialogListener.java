/*
 * One dialog-button listener class serves three UserProfileActivity dialogs. The mode set at
 * construction picks the handler, which receives the dialog and the pressed button index.
 */
package com.bridenia.View.activities;

import android.content.DialogInterface;

/**
 * 按 {@link #mode} 分派到 {@link UserProfileActivity} 的对话框按钮回调。
 */
public final class UserProfileDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final UserProfileActivity activity;

    public UserProfileDialogListener(UserProfileActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Mode 0 goes to the first dialog handler and mode 1 to the first options-menu dialog.
        // Mode 2 or any other value goes to the second options-menu dialog.
        switch (mode) {
            case 0:
                UserProfileActivity.onLogoffConfirmed(activity, dialogInterface, which);
                break;
            case 1:
                UserProfileActivity.onSaveAndExitClick(activity, dialogInterface, which);
                break;
            default:
                UserProfileActivity.onExitWithoutSaveClick(activity, dialogInterface, which);
                break;
        }
    }
}
