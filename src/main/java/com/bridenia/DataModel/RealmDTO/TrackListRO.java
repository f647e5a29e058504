/*
 * Stores named play lists in Realm, each keyed by its title and holding an ordered list of integer
 * media ids. The instance methods read and edit that id list, creating it when it is absent. The
 * static helpers each open the default Realm for a single operation: toggling a media id in a list
 * (creating the list on first use), finding which lists hold a given media id, and writing a JSON
 * snapshot of all non-empty lists to the action log when it differs from the last one logged. The
 * static helpers catch every exception, log it and report it through AppUtil instead of throwing.
 */
package com.bridenia.DataModel.RealmDTO;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.ActionType;
import com.bridenia.DataModel.ObjectModel.TargetType;

import app.update.AppUtil;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackListRO extends RealmObject {
    /**
     * The title is the primary key, so no two lists can share a title, and the static helpers look
     * lists up by it.
     */
    @PrimaryKey
    private String title;
    private RealmList<Integer> mediaList;

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns a new empty list instead of null, so callers can iterate over it or read its size
     * without a null check.
     */
    public RealmList<Integer> getMediaList() {
        if (mediaList == null) {
            return new RealmList<>();
        } else {
            return mediaList;
        }
    }

    /**
     * Null ids are ignored and duplicates are not checked here; AddMediaToTrackList calls
     * containMedia first and removes the id instead of adding it when it is already present.
     */
    public void addMedia(Integer mediaId) {
        if (mediaList == null) {
            mediaList = new RealmList<>();
        }
        if (mediaId != null) {
            mediaList.add(mediaId);
        }
    }

    public void removeMedia(Integer mediaId) {
        if (mediaList == null) {
            mediaList = new RealmList<>();
        }
        if (mediaId != null) {
            // RealmList.remove(Object) drops only the first entry equal to the id, not every copy.
            mediaList.remove(mediaId);
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Linear scan over the ids that returns at the first match, so its cost grows with the length
     * of the list.
     */
    public boolean containMedia(int mediaId) {
        if (mediaList == null) {
            mediaList = new RealmList<>();
        }
        for (int id : mediaList) {
            if (id == mediaId) {
                return true;
            }
        }
        return false;
    }

    public static void AddTrackListsToActionLog() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Most recent TrackList log entry (sorted by eventDate, newest first), used to skip
            // writing a snapshot identical to the last one.
            ActionLogRO lastLog = realm.where(ActionLogRO.class).equalTo("targetTypeDesc", TargetType.TrackList.toString()).sort("eventDate", Sort.DESCENDING).findFirst();
            RealmResults<TrackListRO> result = realm.where(TrackListRO.class).findAll();
            JSONArray dataArray = new JSONArray();
            for (TrackListRO trackListRO:result){
                // Empty lists are left out of the snapshot, so a list whose media have all been
                // removed no longer appears in it.
                if (trackListRO.getMediaList().size()>0){
                    JSONArray items=new JSONArray();
                    for (Integer mediaId:trackListRO.getMediaList()){
                        items.put(mediaId);
                    }
                    JSONObject obj=new JSONObject();
                    obj.put("title",trackListRO.getTitle());
                    obj.put("items",items);
                    dataArray.put(obj);
                }
            }
            // Logs only when something changed. With no earlier entry, it logs only if some list
            // is non-empty. With an earlier entry, it logs whenever the JSON text differs,
            // including when every list has become empty ("[]"). For example, if the last
            // description was [{"title":"A","items":[3]}] and list A now holds 3 and 5, the
            // strings differ and a new entry is written. The comparison is on the raw text, so the
            // same ids in a different order also count as a change.
            if ((lastLog==null && dataArray.length()>0)||
                    (lastLog!=null && !dataArray.toString().equals(lastLog.getDescription()))){
                ActionLogRO.AddLogToDB( new ActionLog(TargetType.TrackList, ActionType.UserData,dataArray.toString(), -1));
            }
        } catch (Exception ex) {
            Log.e("TrackListRO", "AddTrackListsToActionLog: ", ex);
            AppUtil.reportException(ex);
        }
    }

    /**
     * Toggles mediaId in the list titled trackTitle: removes it if present, adds it otherwise, and
     * creates the list when no list has that title. Each branch wraps its change in its own write
     * transaction and then shows a short toast naming the list. Returns true for every one of
     * these outcomes and false only when an exception was caught.
     */
    public static boolean AddMediaToTrackList(Context context, String trackTitle, int mediaId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            TrackListRO trackList = realm.where(TrackListRO.class).equalTo("title", trackTitle).findFirst();
            if (trackList != null) {
                if (trackList.containMedia(mediaId)) {
                    realm.beginTransaction();
                    trackList.removeMedia(mediaId);
                    realm.commitTransaction();
                    Toast.makeText(context, "این اثر از لیست پخش '" + trackTitle + "' حذف شد", Toast.LENGTH_SHORT).show();
                } else {
                    realm.beginTransaction();
                    trackList.addMedia(mediaId);
                    realm.commitTransaction();
                    Toast.makeText(context, "این اثر به لیست پخش '" + trackTitle + "' اضافه شد", Toast.LENGTH_SHORT).show();
                }
            } else {
                realm.beginTransaction();
                // The title is passed as the primary key value; this would fail for a title that
                // already exists, which the null check above rules out.
                TrackListRO trackListRO = realm.createObject(TrackListRO.class, trackTitle);
                trackListRO.addMedia(mediaId);
                realm.copyToRealmOrUpdate(trackListRO);
                realm.commitTransaction();
                Toast.makeText(context, "این اثر به لیست پخش '" + trackTitle + "' اضافه شد", Toast.LENGTH_SHORT).show();
            }
            return true;
        } catch (Exception ex) {
            Log.e("TrackListRO", "AddMediaToTrackList (" + trackTitle + "): ", ex);
            AppUtil.reportException(ex);
            return false;
        }
    }

    /**
     * Returns the titles of every list holding mediaId. The result is empty when no MediaRO has
     * that id or when an error occurs. The inner loop stops at the first match, so a list holding
     * the id twice is added only once.
     */
    public static List<String> GetTrackListContainMedia(int mediaId) {
        List<String> listTitles = new ArrayList<>();
        try (Realm realm = Realm.getDefaultInstance()) {
            MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", mediaId).findFirst();
            if (mediaRO != null) {
                RealmResults<TrackListRO> realmResult = realm.where(TrackListRO.class).findAll();
                if (realmResult != null) {
                    for (TrackListRO track : realmResult) {
                        if (track != null) {
                            for (Integer trackMediaId : track.getMediaList()) {
                                if (trackMediaId != null && trackMediaId == mediaId) {
                                    listTitles.add(track.getTitle());
                                    break;
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.e("TrackListRO", "SelectTrackListDialog: ", ex);
            AppUtil.reportException(ex);
        }
        return listTitles;
    }
}
