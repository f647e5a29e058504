/*
 * One DialogInterface.OnClickListener class serves four SettingsActivity dialogs. The mode set at
 * construction decides which handler receives the dialog and the pressed button index.
 */
package com.bridenia.View.activities;

import android.content.DialogInterface;

/**
 * 按 {@link #mode} 分派到 {@link SettingsActivity} 的对话框按钮回调。
 */
public final class SettingsDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final SettingsActivity activity;

    public SettingsDialogListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Modes 0, 1 and 2 map to the first three handlers, while 3 and any other value reach the
        // auto-download handler. The which value is passed on unchanged: the positive, negative
        // and neutral buttons are -1, -2 and -3, and list items are 0 and up.
        switch (mode) {
            case 0:
                activity.onDialogDismiss(dialogInterface, which);
                break;
            case 1:
                activity.onDialogSecondary(dialogInterface, which);
                break;
            case 2:
                activity.onLoadLayoutConfirm(dialogInterface, which);
                break;
            default:
                activity.onAutoDownloadConfirm(dialogInterface, which);
                break;
        }
    }
}
