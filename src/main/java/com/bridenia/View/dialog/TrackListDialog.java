/*
 * Lets the user add a media item to a track list stored in Realm. selectTrackListDialog loads
 * every track list title, falling back to one default name when there are none, and shows the
 * titles in a RecyclerView. Its adapter also receives the lists that already hold the media.
 * Picking a row adds the media to that list and updates the caller's bookmark icon. The add button
 * opens a second dialog that takes a new name and adds the media in an async Realm transaction,
 * creating the list if it does not exist.
 */
package com.bridenia.View.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.R;
import com.bridenia.View.adapter.TrackListDialogAdapter;

import app.update.AppUtil;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TrackListDialog {

    private static final String TAG="TrackListDialog";

    /**
     * The name is picked from items by trackListNumber, not pos. The dialog closes and the icon
     * refreshes only when AddMediaToTrackList reports success. The icon shows the added state if
     * any list contains the media afterward, not just the chosen one.
     */
    static void onTrackListSelected(List<String> items, Activity activity, final int mediaId, AlertDialog dialog, ImageView imageView, View v, int pos, int trackListNumber){
        if(TrackListRO.AddMediaToTrackList(activity, items.get(trackListNumber), mediaId)) {
            dialog.cancel();
            imageView.setImageResource(TrackListRO.GetTrackListContainMedia(mediaId).size()>0 ? R.drawable.bookmark_added : R.drawable.bookmark);
        }
    }

    /*
     * Add given media to the track list with given name, creating the track list if needed
     * */
    private static void addMediaToTrackListTransaction(String name, int mediaId, Realm realm){
        // Lists are matched by exact title, so names that differ in case or spacing are separate
        // lists. The title is also the primary key passed to createObject below.
        TrackListRO trackListRO = realm.where(TrackListRO.class).equalTo("title", name).findFirst();
        if (trackListRO!=null) {
            // Skipping an id already present keeps a media from appearing twice in one list.
            if(!trackListRO.containMedia(mediaId)) {
                trackListRO.addMedia(mediaId);
            }
        } else {
            trackListRO = realm.createObject(TrackListRO.class, name);
            trackListRO.addMedia(mediaId);
            realm.copyToRealmOrUpdate(trackListRO);
        }
    }

    static void onCancelTrackListClick(AlertDialog dialog, View view){
        dialog.cancel();
    }

    public static void selectTrackListDialog(final Activity activity, final int mediaId, final ImageView imageView) {

        if(activity==null || activity.isFinishing() || activity.isDestroyed()) return;
        // The font is loaded from assets on every call and handed to the adapter.
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "Samim-FD.ttf");

        /*
         * Creating the AlertDialog
         */
        AlertDialog.Builder alertDialog = new MaterialAlertDialogBuilder(activity, R.style.AlertDialog);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_add_to_track_list, null);
        alertDialog.setView(dialogView);

        final ArrayList<String> items = new ArrayList<>();
        // Titles are copied into a plain list before the Realm closes, so items stays usable
        // afterward. A failed query leaves items empty and is reported.
        try (Realm realm = Realm.getDefaultInstance()){
            RealmResults<TrackListRO> trackListROS = realm.where(TrackListRO.class).findAll();
            if(trackListROS != null){
                for (TrackListRO trackListRO: trackListROS) {
                    items.add(trackListRO.getTitle());
                }
            }
        }catch (Exception e){
            Log.e(TAG, "SelectTrackListDialog: ",e );
            AppUtil.reportException(e);
        }
        // With no saved lists, one default name is offered, so the adapter is never given an empty
        // list.
        if(items.size() == 0) items.add("لیست پخش من");

        final RecyclerView recyclerView = dialogView.findViewById(R.id.dialogCommonListView_listView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        final MaterialButton addNewTrackList = dialogView.findViewById(R.id.dialogAddToTrackList_addButton);
        final AlertDialog dialog = alertDialog.show();
        dialog.setCanceledOnTouchOutside(true);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        // The lists containing the media are computed once, when the dialog opens.
        final TrackListDialogAdapter adapter = new TrackListDialogAdapter(activity, items, TrackListRO.GetTrackListContainMedia(mediaId), font,
                (v, pos, trackListNumber) -> onTrackListSelected(items, activity, mediaId, dialog, imageView, v, pos, trackListNumber));

        recyclerView.setAdapter(adapter);
        // Opens a separate name-entry dialog on top of the list dialog; all of its texts are set
        // in code.
        addNewTrackList.setOnClickListener(v -> {
            AlertDialog.Builder addAlertDialog = new MaterialAlertDialogBuilder(activity, R.style.AlertDialog);
            View dialogView_addAlertDialog = activity.getLayoutInflater().inflate(R.layout.dialog_edittext, null);
            addAlertDialog.setView(dialogView_addAlertDialog);
            TextView title = dialogView_addAlertDialog.findViewById(R.id.dialogEditText_dialogTitle);
            TextView content = dialogView_addAlertDialog.findViewById(R.id.dialogEditText_dialogBodyTv);
            MaterialButton confirm = dialogView_addAlertDialog.findViewById(R.id.dialogEditText_ConfirmButton);
            MaterialButton cancel = dialogView_addAlertDialog.findViewById(R.id.dialogEditText_cancelButton);
            ImageView icon = dialogView_addAlertDialog.findViewById(R.id.dialogEditText_dialogIcon);
            final EditText editText = dialogView_addAlertDialog.findViewById(R.id.dialogEditText_edittext);
            title.setText("افزودن لیست پخش");
            content.setText("لطفاً نام دلخواه برای لیست پخش خود انتخاب کنید:");
            confirm.setText("افزودن");
            cancel.setText("انصراف");
            icon.setImageResource(R.drawable.bookmark);
            final AlertDialog addNewTrackListDialog = addAlertDialog.show();
            addNewTrackListDialog.setCanceledOnTouchOutside(false);
            Objects.requireNonNull(addNewTrackListDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            addNewTrackListDialog.setCancelable(false);
            cancel.setOnClickListener(view -> onCancelTrackListClick(addNewTrackListDialog, view));
            confirm.setOnClickListener(view -> {
                // Line breaks become spaces and the ends are trimmed, so "  My\nList " becomes "My
                // List". An empty result shows a toast and keeps the name dialog open.
                String _playListName = editText.getText().toString().replace('\n', ' ').trim();
                if (_playListName.length() == 0) {
                    Toast.makeText(activity, "لطفاً یک نام دلخواه وارد کنید.", Toast.LENGTH_SHORT).show();
                    return;
                }
                try (Realm realm1 = Realm.getDefaultInstance()){
                    // The write runs asynchronously, so both dialogs close, the icon switches to
                    // added and the toast appears without waiting for the transaction to finish.
                    realm1.executeTransactionAsync(realm -> addMediaToTrackListTransaction(_playListName, mediaId, realm));
                    addNewTrackListDialog.cancel();
                    dialog.cancel();
                    imageView.setImageResource(R.drawable.bookmark_added);
                    Toast.makeText(activity, "این اثر به لیست پخش '" + _playListName + "' اضافه شد", Toast.LENGTH_SHORT).show();
                }catch (Exception e){
                    Log.e(TAG, "SelectTrackListDialog-AddNewTrackList: ",e );
                    AppUtil.reportException(e);
                }

            });
        });
    }
}
