/*
 * Finishes the UpdateChecker's activity when action is 1; UpdateChecker passes its updateLevel
 * here, so this happens for a major update.
 */
package app.update;

import android.content.DialogInterface;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final UpdateChecker owner;
    public final int action; // 1 = exit, anything else = no-op

    public UpdateDialogListener(UpdateChecker owner, int action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (action == 1) {
            owner.activity.finish();
        }
    }
}
