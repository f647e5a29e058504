/*
 * One click listener shared by two screens, with caseIndex choosing the target. Index 0 forwards
 * to SendFeedbackDialog's send handler, and any other value forwards to
 * SettingsFragment.handleToggleSection. The loosely typed fields are cast to the concrete types each
 * target expects. Constructor arguments must therefore match the chosen case, or onClick throws
 * ClassCastException.
 */
package com.bridenia.View.dialog;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.View.fragments.SettingsFragment;

public final class MultiActionClickListener implements View.OnClickListener {
    public final View radioButton;
    public final Object firstTarget;
    public final Object secondTarget;
    public final KeyEvent.Callback activityOrView;
    public final KeyEvent.Callback callbackView;
    /**
     * Only 0 is singled out; every other value takes the settings branch.
     */
    public final int caseIndex;

    public MultiActionClickListener(Object firstTarget, Object secondTarget, KeyEvent.Callback activityOrView, View radioButton, KeyEvent.Callback callbackView, int caseIndex) {
        this.caseIndex = caseIndex;
        this.firstTarget = firstTarget;
        this.secondTarget = secondTarget;
        this.activityOrView = activityOrView;
        this.radioButton = radioButton;
        this.callbackView = callbackView;
    }

    @Override
    public final void onClick(View ignoredView) {
        switch (this.caseIndex) {
            case 0:
                // For this case firstTarget must be an EditText, secondTarget a Media,
                // activityOrView an Activity, radioButton a MaterialRadioButton and callbackView a
                // AlertDialog.
                SendFeedbackDialog.onSendFeedbackClick((EditText) this.firstTarget, (Media) this.secondTarget, (Activity) this.activityOrView, (MaterialRadioButton) this.radioButton, (AlertDialog) this.callbackView, ignoredView);
                return;
            default:
                ((SettingsFragment) this.firstTarget).handleToggleSection((View) this.secondTarget, (ImageView) this.activityOrView, this.radioButton, (View) this.callbackView, ignoredView);
        }
    }
}
