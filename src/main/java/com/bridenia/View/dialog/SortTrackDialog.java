/*
 * Shows a sort-choice dialog for any Sortable. The radio button matching its current sort type is
 * pre-checked, and picking an option calls sortObject with the matching SortType and then closes
 * the dialog. A static flag is raised while buttons are checked from code, so the change listener
 * ignores those changes. The listener is also attached only after that pre-check. The window gets
 * a transparent background and a 250dp width, and is shifted 70dp upward.
 */
package com.bridenia.View.dialog;

import F1.b_2;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bridenia.R;

import utility.AppUtil;
import app.update.GraphicUtils;
import app.update.Sortable;
import app.update.SortType;

import app.window.i_2;
import app.window.l_2;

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
            M.j_2 alertDialog = new b_2(activity, R.style.AlertDialog);
            i_2 alertParams = (i_2) alertDialog.c;
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            View dialogView = layoutInflater.inflate(R.layout.dialog_sort_track, null);
            alertParams.p = dialogView;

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

            final l_2 dialog = alertDialog.d();
            dialog.setCanceledOnTouchOutside(true);
            alertParams.k = true;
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
