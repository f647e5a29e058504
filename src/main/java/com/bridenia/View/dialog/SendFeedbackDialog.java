/*
 * Builds and wires a feedback dialog for a media item. show() first checks that the activity is
 * usable and that the network is connected, then inflates the feedback layout and attaches the
 * send and cancel handlers. On send, the handler collects the typed text, the media id and title,
 * the formatted playback position and the chosen feedback type into a map. It passes that map to
 * SendCommentActivity.sendMessage and closes the dialog only when the text is non-empty. While the
 * dialog is open, the tag radio button switches the hint texts.
 */
package com.bridenia.View.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.R;
import com.bridenia.View.activities.SendCommentActivity;

import app.update.AppUtil;
import app.update.MediaUtil;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashMap;
import java.util.Objects;

public class SendFeedbackDialog {

    private static final String TAG = "SendFeedbackDialog";

    /**
     * Every value is read at click time rather than at show time, so the position reflects where
     * playback is when Send is pressed. A null media gives id -1 and title "-" instead of failing.
     * The type depends only on whether the question button is checked: any other state, including
     * neither button checked, maps to the tag label.
     */
    static void onSendFeedbackClick(EditText editText, Media media, Activity activity, MaterialRadioButton radioGroup, AlertDialog dialog, View view){
        final String body = editText.getText().toString();
        final int mediaId = media == null ? -1 : media.getId();
        final String title = media == null ? "-" : media.getTitle();
        final String position = MediaUtil.formatDuration(MediaUtil.getPlayingMediaPosition(activity, null));
        final String messageType = radioGroup.isChecked() ? "سوال یا نظر" : "پیشنهاد برچسب";
        // Empty text keeps the dialog open and shows a toast. Text made only of spaces still
        // passes, because nothing is trimmed.
        if(body.length() > 0){
            // The map keys are fixed labels paired with the values captured above; the map is
            // filled in the initializer of an anonymous HashMap.
            SendCommentActivity.sendMessage(activity, new HashMap<String, String>() {{
                put("شناسه سخنرانی", mediaId + "");
                put("عنوان سخنرانی", title);
                put("موقعیت (زمانی) پخش", position);
                put("نوع بازخورد", messageType);
                put("Body", body);
            }});
            dialog.cancel();
        }else{
            Toast.makeText(activity, "لطفاً متن موردنظر خود را وارد بفرمایید", Toast.LENGTH_LONG).show();
        }
    }

    static void onCancelFeedbackClick(AlertDialog dialog, View view){
        dialog.cancel();
    }

    /**
     * Returns without building anything if the activity is null, finishing or destroyed, or if
     * there is no network. Any exception while building the dialog is logged and reported, not
     * thrown to the caller.
     */
    public static void show(Activity activity, final Media media){

        if(activity==null || activity.isFinishing() || activity.isDestroyed()) return;
        if(!AppUtil.isNetworkConnected(activity)) {
            Toast.makeText(activity, "لطفاً اتصال به اینترنت خود را بررسی کنید", Toast.LENGTH_LONG).show();
            return;
        }

        try{
            AlertDialog.Builder alertDialog = new MaterialAlertDialogBuilder(activity, R.style.AlertDialog);
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            View dialogView = layoutInflater.inflate(R.layout.dialog_send_feedback, null);
            alertDialog.setView(dialogView);

            final EditText editText = dialogView.findViewById(R.id.dialogSendFeedback_editText);
            MaterialButton btnSend = dialogView.findViewById(R.id.dialogSendFeedback_btnSend);
            MaterialButton btnCancel = dialogView.findViewById(R.id.dialogSendFeedback_btnCancel);
            TextView tvHint = dialogView.findViewById(R.id.dialogSendFeedback_hintForTag);
            MaterialRadioButton radioGroup = dialogView.findViewById(R.id.dialogSendFeedback_radioButton_question);
            MaterialRadioButton radioGroup2 = dialogView.findViewById(R.id.dialogSendFeedback_radioButton_tag);

            // Only the tag button has a listener. Checking it shows the extra hint view and
            // switches the edit box hint; unchecking it hides the hint view and restores the plain
            // message hint.
            radioGroup2.setOnCheckedChangeListener((buttonView, isChecked) -> {
                tvHint.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                editText.setHint(isChecked ? "برچسب (موضوع) پیشنهادی مثلا:\nحضرت حمزه علیه السلام" : "متن پیام");
            });

            final AlertDialog dialog = alertDialog.show();
            dialog.setCanceledOnTouchOutside(false);
            // requireNonNull turns a missing window into an exception, which the catch below logs
            // and reports.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
        /*
        get currently playing media to determine sending message belongs to which media
         */
            final Media playingMedia = media==null? MediaUtil.getPlayingMedia(activity) : media;

            // The media falls back to the currently playing one when the caller passes null. It is
            // fixed once here, so a track change after the dialog opens does not change which
            // media the feedback names.
            btnSend.setOnClickListener(view -> {onSendFeedbackClick(editText, playingMedia, activity, radioGroup, dialog, view);});
            btnCancel.setOnClickListener(view -> {onCancelFeedbackClick(dialog, view);});
        }catch (Exception e){
            Log.e(TAG, "show: ",e );
            AppUtil.reportException(e);
        }
    }
}
