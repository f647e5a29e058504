/*
 * Handles the storage-access flow SettingsActivity uses to move media to an SD card. The switch
 * variant of showPermissionHintDialog shows a hint whose button launches the system folder picker
 * with REQUEST_EXTERNAL_ACCESS, and cancelling that hint resets the switch unless media already
 * lives on the SD card. The activity forwards picker results to onActivityResult. For any other
 * request code it only persists the granted read/write access; for this code it also persists
 * access, checks that a file can be created and deleted in the folder, and then either starts
 * moving media from the cache folder to the SD card or shows the hint again.
 */
package com.bridenia.View.dialog;


import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.bridenia.R;
import com.bridenia.View.activities.SettingsActivity;
import com.bridenia.View.activities.SettingsResultCallback;

import app.update.ProxyCacheFactory;
import app.update.AppUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class TakeAccessSdCardPermissionHint {

    /**
     * Request code checked in onActivityResult; the activity must forward its results there for
     * the grant to be persisted.
     */
    public static final int REQUEST_EXTERNAL_ACCESS = 1030;

    /**
     * The switch is re-enabled whether or not the picker opened, and is also unchecked when no app
     * can handle the picker. The dialog is dismissed rather than cancelled, so the cancel listener
     * set in showPermissionHintDialog does not run and the switch stays checked while the picker
     * is open.
     */
    public static void onOpenDocumentTreeClick(Activity activity, SwitchMaterial switchMaterial, AlertDialog dialog, View view){
        try {
            // request access
            Intent _i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            _i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            activity.startActivityForResult(_i, REQUEST_EXTERNAL_ACCESS);
        } catch (ActivityNotFoundException ignored) {
            switchMaterial.setChecked(false);// Device has no app that handles this intent
        }
        switchMaterial.setEnabled(true);
        dialog.dismiss();
    }
    /**
     * Opens the folder picker again from the dialog's owner activity, with REQUEST_EXTERNAL_ACCESS.
     * The finally block dismisses the dialog even if creating or starting the intent throws.
     */
    static void onHintDismissClick(AlertDialog dialog, View view){
        try {
            Intent _i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            _i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            dialog.getOwnerActivity().startActivityForResult(_i, REQUEST_EXTERNAL_ACCESS);
        }
        finally {
            dialog.dismiss();
        }
    }
    @SuppressLint("WrongConstant")
    public static void onActivityResult(final SettingsActivity activity, int requestCode, int resultCode, final Intent resultData){
        // For any other request code, only the permission is persisted; no write check or file
        // move follows.
        if(requestCode!=REQUEST_EXTERNAL_ACCESS) {
            if (resultCode == Activity.RESULT_OK) {
                final Uri uri = resultData.getData();
                if (uri != null) {
                    // Only the read and write bits of the returned flags are kept, because
                    // takePersistableUriPermission accepts only those. For example, returned flags
                    // holding read, write and persistable become read|write.
                    final int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    activity.grantUriPermission(activity.getPackageName(), uri, takeFlags);
                    activity.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                }
            }
        } else{
            // This request code takes the longer path: persist access, check writability, then
            // move or ask again.
            if (resultCode == Activity.RESULT_OK && resultData != null){
                Uri treeUri = resultData.getData();
                // Persist access permissions.
                final int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                final File internalMediaDirectory = ProxyCacheFactory.getCacheFilesDir(activity);
                final File sdCardDirectory = AppUtil.findSdCardDirectory(activity);
                // Try to write to this directory
                boolean userSelectedFolderIsWritable = false;
                if (treeUri != null) {
                    try {
                        // The check creates a document from the tree URI through
                        // AppUtil.createDocumentFile, opens and closes a stream to it, then
                        // deletes it. Only a successful delete marks the folder writable; a
                        // document that cannot be created or an IOException leaves the flag false.
                        DocumentFile documentFile = AppUtil.createDocumentFile(treeUri);
                        if (documentFile == null) throw new IOException("no document created in " + treeUri);
                        OutputStream outputStream = activity.getContentResolver().openOutputStream(documentFile.getUri());
                        outputStream.close();
                        userSelectedFolderIsWritable = DocumentsContract.deleteDocument(activity.getContentResolver(), documentFile.getUri());
                        Log.d("UtilFileSAF", "file write successfully");
                    } catch (IOException ex) {
                        Log.e("UtilFileSAF", "Something went wrong : " + ex.getMessage(), ex);
                    }
                }
                // A writable folder starts an async move of the cached media to the SD card, with a
                // SettingsResultCallback built on the activity. Otherwise, or with no SD card, the
                // hint is shown again so the user can pick another folder.
                if(userSelectedFolderIsWritable && sdCardDirectory != null){
                    activity.moveMediaFilesAsync(internalMediaDirectory, sdCardDirectory, new SettingsResultCallback(activity));
                }else{
                    showPermissionHintDialog(activity);
                }
            }
        }
    }

    /**
     * This variant has no switch. It sets no cancel listener, and its button opens the folder
     * picker again through onHintDismissClick.
     */
    public static void showPermissionHintDialog(final Activity activity) {
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_grant_sd_permission_hint, null);
        AlertDialog.Builder alertDialog = new MaterialAlertDialogBuilder(activity, R.style.AlertDialog);
        alertDialog.setView(dialogView);
        final AlertDialog dialog = alertDialog.show();
        dialog.setOwnerActivity(activity);
        if(dialog.getWindow()!=null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        MaterialButton dismissButton = dialogView.findViewById(R.id.dialogGrantSdCardPermissionHint_dismissButton);
        dismissButton.setOnClickListener(view -> onHintDismissClick(dialog, view));


        TextView textView = dialogView.findViewById(R.id.dialogGrantSdCardPermissionHint_message);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
    }

    /**
     * Both exits re-enable the given switch: cancelling the dialog through its listener, or
     * pressing the button through onOpenDocumentTreeClick.
     */
    public static void showPermissionHintDialog(final Activity activity, final SwitchMaterial switchMaterial) {
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_grant_sd_permission_hint, null);
        AlertDialog.Builder alertDialog = new MaterialAlertDialogBuilder(activity, R.style.AlertDialog);
        alertDialog.setView(dialogView);
        final Dialog dialog = alertDialog.show();
        if(dialog.getWindow()!=null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialogInterface -> {
            final File internalMediaDirectory = ProxyCacheFactory.getCacheFilesDir(activity);
            final File sdCardDirectory = AppUtil.findSdCardDirectory(activity);
            // The switch stays checked only when the cache folder path contains the SD card path,
            // meaning media already sits there. For example, an SD path of /storage/X with a cache
            // under /storage/X/... keeps it on, and a null SD directory always turns it off.
            if (sdCardDirectory == null || !internalMediaDirectory.getPath().contains(sdCardDirectory.getPath())) {
                switchMaterial.setChecked(false);
            }
            switchMaterial.setEnabled(true);
        });
        MaterialButton dismissButton = dialogView.findViewById(R.id.dialogGrantSdCardPermissionHint_dismissButton);
        // The cast is needed because dialog is held here as a plain Dialog, while the click
        // handler takes AlertDialog.
        dismissButton.setOnClickListener(view -> onOpenDocumentTreeClick(activity, switchMaterial, (AlertDialog) dialog, view));


        TextView textView = dialogView.findViewById(R.id.dialogGrantSdCardPermissionHint_message);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
    }

}
