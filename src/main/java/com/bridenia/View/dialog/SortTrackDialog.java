/*
 * Shows a sort-choice dialog for any Sortable. The radio button matching its current sort type is
 * pre-checked, and picking an option calls sortObject with the matching SortType and then closes
 * the dialog. A static flag is raised while buttons are checked from code, so the change listener
 * ignores those changes. The listener is also attached only after that pre-check. The window gets
 * a transparent background and a 250dp width, and is shifted 70dp upward.
 */
package com.bridenia.View.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.bridenia.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.update.AppUtil;
import app.update.GraphicUtils;
import app.update.Sortable;
import app.update.SortType;

public class SortTrackDialog {

    private static final String TAG = "SortTrackDialog";

    /**
     * Shared by all calls. It is true only while show() sets the initial checked button, and in
     * that state the listener returns early; despite the name, true marks a check made by code.
     */
    private static boolean manuallyChecked = false;

    public static void show(final Activity activity, final Sortable sortable){

        // A null activity or sortable, or an activity that is going away, means nothing is built.
        if(activity==null || sortable==null || activity.isFinishing() || activity.isDestroyed()) return;
        try{
            AlertDialog.Builder alertDialog = new MaterialAlertDialogBuilder(activity, R.style.AlertDialog);
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            View dialogView = layoutInflater.inflate(R.layout.dialog_sort_track, null);
            alertDialog.setView(dialogView);

            // This indicates whether view is checked programmatically or by user
            SortTrackDialog.manuallyChecked = true;

            final RadioButton radioButton_sortTitle = dialogView.findViewById(R.id.dialogSortTrack_radioButton_sortTitle);
            final RadioButton radioButton_sortSpeaker = dialogView.findViewById(R.id.dialogSortTrack_radioButton_sortSpeaker);
            final RadioButton radioButton_sortNewest = dialogView.findViewById(R.id.dialogSortTrack_radioButton_sortNewest);
            final RadioButton radioButton_sortMostDownload = dialogView.findViewById(R.id.dialogSortTrack_radioButton_sortMostDownload);
            final RadioButton radioButton_sortPopularity = dialogView.findViewById(R.id.dialogSortTrack_radioButton_sortPopularity);

            // For a value not listed here, every button stays unchecked, so the user's first pick
            // always reaches the listener.
            switch (sortable.getSortType()) {
                case Title:
                    radioButton_sortTitle.setChecked(true);
                    break;
                case Speaker:
                    radioButton_sortSpeaker.setChecked(true);
                    break;
                case Newest:
                    radioButton_sortNewest.setChecked(true);
                    break;
                case MostDownload:
                    radioButton_sortMostDownload.setChecked(true);
                    break;
                case Popularity:
                    radioButton_sortPopularity.setChecked(true);
                    break;
            }

            // This indicates whether view is checked programmatically or by user
            SortTrackDialog.manuallyChecked = false;

            final AlertDialog dialog = alertDialog.show();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            // Set dimensions of dialog
            if(dialog.getWindow()!=null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                // dpToPx converts the sizes so the dialog looks the same across screen densities.
                lp.width = GraphicUtils.dpToPx(250); // in dp
                // A negative y offset moves the window 70dp up from its default position.
                lp.y = -GraphicUtils.dpToPx(70);
                dialog.getWindow().setAttributes(lp);
            }

            RadioGroup radioGroup = dialogView.findViewById(R.id.dialogSortTrack_radioGroup);
            // The listener checks which button is checked rather than using checkedId, then sorts
            // and cancels the dialog. If no button is checked, nothing is sorted but the dialog
            // still closes.
            RadioGroup.OnCheckedChangeListener onCheckedChangeListener = (group, checkedId) -> {
                if(SortTrackDialog.manuallyChecked) return;
                if(radioButton_sortTitle.isChecked()){
                    sortable.sortObject(SortType.Title);
                }else if(radioButton_sortSpeaker.isChecked()){
                    sortable.sortObject(SortType.Speaker);
                }else if(radioButton_sortNewest.isChecked()){
                    sortable.sortObject(SortType.Newest);
                }else if(radioButton_sortMostDownload.isChecked()){
                    sortable.sortObject(SortType.MostDownload);
                }else if(radioButton_sortPopularity.isChecked()){
                    sortable.sortObject(SortType.Popularity);
                }
                dialog.cancel();
            };
            // The listener is attached after the pre-check, so the initial setChecked calls above
            // cannot trigger sortObject even apart from the flag.
            radioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
        }catch (Exception e){
            Log.e(TAG, "show: ",e );
            AppUtil.reportException(e);
        }
    }
}
