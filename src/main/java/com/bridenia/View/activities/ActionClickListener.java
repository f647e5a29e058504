/*
 * One click listener whose action depends on kind. The target and two untyped extras are cast to
 * whatever each case needs. Kind 0 toggles the floating player for a Media item, 1 calls
 * ImageExpansionDialog.hideReveal, 2 calls TakeAccessSdCardPermissionHint.onOpenDocumentTreeClick,
 * and any other kind starts the activity class held in firstExtra as a new task. The caller must
 * pass extras that match the kind, or the casts throw ClassCastException at click time.
 */
package com.bridenia.View.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import app.update.MainThreadPoster;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.View.dialog.ImageExpansionDialog;
import com.bridenia.View.dialog.TakeAccessSdCardPermissionHint;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Typed as KeyEvent.Callback so that both activities and views fit. Each case casts it back.
     */
    public final KeyEvent.Callback target;
    public final Object firstExtra;
    public final Object secondExtra;
    public final int kind;

    public ActionClickListener(KeyEvent.Callback target, Object tag, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstExtra = tag;
        this.secondExtra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                Media trackRO = (Media) this.secondExtra;
                ((BaseActivity) this.target).toggleTopFloatingPlayback((ImageButton) this.firstExtra, trackRO, view);
                return;
            case 1:
                ImageExpansionDialog.hideReveal((View) this.target, (Dialog) this.firstExtra, (ImageView) this.secondExtra, view);
                return;
            case 2:
                AlertDialog dialog = (AlertDialog) this.secondExtra;
                TakeAccessSdCardPermissionHint.onOpenDocumentTreeClick((Activity) this.target, (SwitchMaterial) this.firstExtra, dialog, view);
                return;
            default:
                Activity activity = (Activity) this.target;
                Intent intent = new Intent(activity, (Class) this.firstExtra);
                // NEW_TASK with CLEAR_TASK clears the current task, so the started activity
                // becomes the root of a fresh one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                AlertDialog dialog2 = (AlertDialog) this.secondExtra;
                dialog2.cancel();
                activity.startActivity(intent);
                MainThreadPoster.postToActivity(activity);
                return;
        }
    }
}
