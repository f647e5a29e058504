/*
 * Models one user action and converts it to and from a packed numeric code, a timestamp and a
 * description, which is how actions travel to and from the server. On the way out, stored
 * ActionLogRO records are turned into ActionLog objects, sent through ApiService, and then marked
 * as sent in Realm in the callback. On the way in, the current user's history is requested, and
 * each entry is decoded through the JSONObject constructor and setActionCode. It is then recorded
 * locally and applied to track lists, settings, search history or like/follow flags. Every Realm
 * use opens the default instance and closes it before the method returns.
 */
package com.bridenia.DataModel.ObjectModel;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.CategoryRO;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.DataModel.RealmDTO.OccasionRO;
import com.bridenia.DataModel.RealmDTO.SpeakerRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.View.activities.SearchActivity;

import app.update.AppUtil;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionLog {
    private static final String TAG = "ActionLog";

    /**
     * targetType, actionType and targetObjId together make up the packed action code.
     * setActionCode fills them when decoding, and getActionCode reads them when encoding.
     */
    private TargetType targetType;
    private ActionType actionType;
    private int targetObjId;
    private String description;
    private Date eventDate;
    /**
     * This is false for actions created locally by the four-argument constructor and true for
     * actions built from server data. getActionLogJsonFormat can skip entries where it is true.
     */
    private boolean sendToServer;

    // Field names are the JSON keys sent to the server
    public class ClientUserAction {
        /**
         * C holds the packed action code built by getActionCode.
         */
        Long C;
        /**
         * D holds the event time in epoch milliseconds.
         */
        Long D;
        String Desc;
        /**
         * DevId is set only for the first message of a batch and is null otherwise. With default
         * settings, Gson leaves null fields out of the JSON.
         */
        String DevId;

        public ClientUserAction(Long actionCode, Long timestamp, String desc, String devId) {
            this.C = actionCode;
            this.D = timestamp;
            this.Desc = desc;
            this.DevId = devId;
        }
    }

    /**
     * Packs the action into a long. Bits 0-3 hold the action type (1-7), bits 4-7 hold the target
     * type (1-11, stored as multiples of 16), and bits 8 and up hold targetObjId. When sendUserId
     * is true, the digits of the phone number are also placed above bit 32. Example: an Album (32)
     * Like (3) on object 5 gives 5<<8 = 1280, and 1280|32|3 = 1315.
     */
    private Long getActionCode(Context context, boolean sendUserId) {
        Long result = 0l;

        try {
            if (sendUserId) {
                UserClient cu = UserClient.getUserClient(context);
                if (cu != null) {
                    if (cu.getPhoneNumber() != null) {
                        // The first two characters of the stored number are dropped before
                        // parsing. If parsing fails, the exception is logged and the upper part
                        // stays 0, so the rest of the code is still built.
                        result = Long.parseLong(cu.getPhoneNumber().substring(2));
                        result = result << 32;

                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getActionCode: ", ex);
            AppUtil.reportException(ex);
        }

        // targetObjId << 8 is computed in int arithmetic and then widened to long for the OR. Ids
        // of 0 or below add nothing.
        if (targetObjId > 0)
            result = result | targetObjId << 8;

        switch (targetType) {
            case Media:
                result = result | 16;
                break;
            case Album:
                result = result | 32;
                break;
            case Speaker:
                result = result | 48;
                break;
            case Category:
                result = result | 64;
                break;
            case Occasion:
                result = result | 80;
                break;
            case Tag:
                result = result | 96;
                break;
            case Application:
                result = result | 112;
                break;
            case Search:
                result = result | 128;
                break;
            case TrackList:
                result = result | 144;
                break;
            case Settings:
                result = result | 160;
                break;
            case Comment:
                result = result | 176;
                break;

        }
        // An actionType not matched by any case leaves the low nibble at 0. setActionCode does not
        // decode 0 to any type.
        switch (actionType) {
            case Open:
                result = result | 1;
                break;
            case Download:
                result = result | 2;
                break;
            case Like:
                result = result | 3;
                break;
            case Follow:
                result = result | 4;
                break;
            case UserData:
                result = result | 5;
                break;
            case UnLike:
                result = result | 6;
                break;
            case UnFollow:
                result = result | 7;
                break;
        }

        return result;
    }

    /**
     * Builds a JSON array of ClientUserAction payloads, optionally skipping actions already sent.
     * The list goes through Gson and is then parsed back into org.json. If that parse fails, null
     * is returned. An empty input, or one where every action is filtered out, gives an empty
     * array.
     */
    public static JSONArray getActionLogJsonFormat(Context context, List<ActionLog> al, boolean onlyNotSendedToServer) {
        JSONArray result = null;
        ArrayList messages = new ArrayList();
        boolean firstMessage = true;

        for (ActionLog action : al) {
            if (onlyNotSendedToServer && action.sendToServer) continue;
            messages.add(action.getActionLogServerFormat(context, firstMessage));
            // After the first add the list is never empty again, so only the first payload gets
            // the device id and the phone-based upper bits in its code.
            firstMessage = messages.size() == 0;
        }

        String json = new Gson().toJson(messages.toArray());
        try {
            result = new JSONArray(json);
        } catch (JSONException ex) {
            Log.e(TAG, "getActionLogJsonFormat: " + json, ex);
            AppUtil.reportException(ex);
        }
        return result;
    }

    /**
     * addDeviceId controls both the DevId field and whether getActionCode prefixes the user's
     * phone digits.
     */
    private ClientUserAction getActionLogServerFormat(Context context, boolean addDeviceId) {
        ClientUserAction result = new ClientUserAction(getActionCode(context, addDeviceId),
                getDateLong(), this.getDescription(),
                (addDeviceId ? AppUtil.getDeviceId(context) : null));
        return result;
    }

    /**
     * The event time in epoch milliseconds; this fills the D field.
     */
    private long getDateLong() {
        return eventDate.getTime();
    }


    public ActionType getActionType() {
        return actionType;
    }

    public String getDescription() {
        return description;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public boolean getSendToServer() {
        return sendToServer;
    }

    public int getTargetObjId() {
        return targetObjId;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public void setTargetObjId(int targetObjId) {
        this.targetObjId = targetObjId;
    }

    public void setTargetType(TargetType targetType) {
        this.targetType = targetType;
    }

    // Returns the stored record if it already existed; a newly created record yields null
    private static ActionLogRO getOrCreateEquivalentActionLogRO(ActionLog actionLog) {
        ActionLogRO actionLogRO = null;
        try {

            Realm realm = Realm.getDefaultInstance();
            try {
                // A duplicate is found by matching the exact event time, the target type name and
                // the object id; the action type is not compared. If no match is found, the record
                // is inserted and actionLogRO stays null.
                actionLogRO = realm.where(ActionLogRO.class).equalTo("eventDate", actionLog.getEventDate()).and()
                        .equalTo("targetTypeDesc", actionLog.getTargetType().toString()).and()
                        .equalTo("targetObjId", actionLog.getTargetObjId()).findFirst();


                if (actionLogRO == null) {
                    realm.beginTransaction();
                    ActionLogRO newActionLogRO = realm.createObject(ActionLogRO.class);
                    newActionLogRO.FillFromActionLogObject(actionLog);
                    realm.copyToRealm(newActionLogRO);
                    realm.commitTransaction();
                }
            } finally {
                if (realm != null) realm.close();
            }

        } catch (Exception ex) {
            Log.e(TAG, "getEquivalentActionLogRO: ", ex);
            AppUtil.reportException(ex);
            // null is returned both after a fresh insert and on failure, so callers cannot tell
            // these two cases apart.
            return null;
        }
        return actionLogRO;
    }


    /**
     * Applies each server history entry in order. Track-list, settings and search entries are
     * applied every time. Like/follow entries change a flag only when no matching local log
     * existed before this call, so the same history is not applied twice. If connected is false,
     * nothing happens.
     */
    private static void loadUserActionsFromServer(Context context, boolean connected, JSONObject response) {
        try {
            if (connected) {
                JSONArray uaArray = response.getJSONArray("ua");
                if (uaArray.length() > 0) {
                    for (int i = 0; i < uaArray.length(); i++) {
                        JSONObject uaObject = uaArray.getJSONObject(i);
                        ActionLog tmpActionLog = new ActionLog(uaObject);
                        // This call runs first, so every entry is stored locally before it is
                        // applied, whatever its type.
                        ActionLogRO equivalentRO = getOrCreateEquivalentActionLogRO(tmpActionLog);
                        if (tmpActionLog.getTargetType() == TargetType.TrackList) {
                            // In case of tracks
                            try (Realm realm = Realm.getDefaultInstance()) {
                                // Existing track lists are indexed by title, so that entries from
                                // the server can be merged into them by name.
                                HashMap<String, TrackListRO> trackListROArray = new HashMap<>();
                                List<TrackListRO> tracks = realm.where(TrackListRO.class).findAll();
                                for (TrackListRO item : tracks) {
                                    trackListROArray.put(item.getTitle(), item);
                                }

                                try {
                                // For a track-list entry, the description is itself a JSON array
                                // of objects, each with a title and an items array of media ids.
                                JSONArray trcArray = new JSONArray(tmpActionLog.getDescription());
                                for (int j = 0; j < trcArray.length(); j++) {
                                    JSONObject newTrack = trcArray.getJSONObject(j);
                                    String trackTitle = newTrack.getString("title");
                                    JSONArray mediaArray = newTrack.getJSONArray("items");
                                    // Each track gets its own transaction. If one fails partway,
                                    // that transaction is cancelled and later tracks are not
                                    // processed.
                                    realm.beginTransaction();
                                    if (!trackListROArray.containsKey(trackTitle)) {
                                        // The title is passed as the primary key when the track is
                                        // created, so a title not found in the map becomes a new
                                        // row holding every listed media id.
                                        TrackListRO track = realm.createObject(TrackListRO.class, trackTitle);
                                        for (int k = 0; k < mediaArray.length(); k++) {
                                            track.addMedia(mediaArray.getInt(k));
                                        }
                                        realm.copyToRealm(track);
                                    } else {
                                        TrackListRO track = trackListROArray.get(trackTitle);
                                        if (track != null) {
                                            for (int k = 0; k < mediaArray.length(); k++) {
                                                // On an existing track, only media ids it lacks are
                                                // appended, so repeated syncs do not duplicate
                                                // entries. If the media list is null, nothing is
                                                // added.
                                                if (track.getMediaList() != null && !track.getMediaList().contains(mediaArray.getInt(k)))
                                                    track.addMedia(mediaArray.getInt(k));
                                            }
                                            realm.copyToRealmOrUpdate(track);
                                        }
                                    }
                                    realm.commitTransaction();
                                }
                                } catch (Exception ex) {
                                    if (realm.isInTransaction())
                                        realm.cancelTransaction();
                                    throw ex;
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "loadUserActionsFromServer (parse user tracks json): ", ex);
                                AppUtil.reportException(ex);
                            }
                        } else if (tmpActionLog.getTargetType() == TargetType.Settings) {
                            //New Data must come in setting format that is aviable in SettingsDto.
                            SettingsDto currentSettigs = SettingsDto.getSetting(context);
                            try {
                                SettingsDto newSettings = (new Gson()).fromJson(tmpActionLog.getDescription(), SettingsDto.class);
                                // The server settings replace the local ones only when their
                                // lastChangeDate is strictly newer. A parse failure is logged and
                                // the current settings stay as they are.
                                if (newSettings.getLastChangeDate() > currentSettigs.getLastChangeDate()) {
                                    SettingsDto.saveSettings(context, newSettings);
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "loadUserActionsFromServer (parse settings json): ", ex);
                                AppUtil.reportException(ex);
                            }
                        } else if (tmpActionLog.getTargetType() == TargetType.Search) {
                            SearchActivity.AddSearchItemToHistoryLog(context, tmpActionLog.getDescription(), false);

                        } else if (equivalentRO == null && tmpActionLog.getTargetObjId() >= 0) {
                            try (Realm realm = Realm.getDefaultInstance()) {
                                realm.beginTransaction();
                                try {
                                    switch (tmpActionLog.getTargetType()) {
                                        case Media:
                                            MediaRO mediaObject = realm.where(MediaRO.class).equalTo("id", tmpActionLog.getTargetObjId()).findFirst();
                                            if (mediaObject != null) {
                                                // The like flag is toggled only when it disagrees
                                                // with the action. UnLike or UnFollow clears a set
                                                // flag, and Like or Follow sets a clear one. Media
                                                // and Album use the like flag, while Speaker,
                                                // Category and Occasion use the follow flag. Targets
                                                // not found in Realm, and other target types, are
                                                // left unchanged.
                                                if ((mediaObject.isLikeByCurrentUser() && (tmpActionLog.getActionType() == ActionType.UnLike || tmpActionLog.getActionType() == ActionType.UnFollow)) ||
                                                        (!mediaObject.isLikeByCurrentUser() && (tmpActionLog.getActionType() == ActionType.Like || tmpActionLog.getActionType() == ActionType.Follow)))
                                                    mediaObject.setLikeByCurrentUser(!mediaObject.isLikeByCurrentUser());
                                            }
                                            break;
                                        case Album:
                                            AlbumRO albumObject = realm.where(AlbumRO.class).equalTo("id", tmpActionLog.getTargetObjId()).findFirst();
                                            if (albumObject != null) {
                                                if ((albumObject.isLikeByCurrentUser() && (tmpActionLog.getActionType() == ActionType.UnLike || tmpActionLog.getActionType() == ActionType.UnFollow)) ||
                                                        (!albumObject.isLikeByCurrentUser() && (tmpActionLog.getActionType() == ActionType.Like || tmpActionLog.getActionType() == ActionType.Follow)))
                                                    albumObject.setLikeByCurrentUser(!albumObject.isLikeByCurrentUser());
                                            }
                                            break;
                                        case Speaker:
                                            SpeakerRO speakerObject = realm.where(SpeakerRO.class).equalTo("id", tmpActionLog.getTargetObjId()).findFirst();
                                            if (speakerObject != null) {
                                                if ((speakerObject.isFollowByCurrentUser() && (tmpActionLog.getActionType() == ActionType.UnLike || tmpActionLog.getActionType() == ActionType.UnFollow)) ||
                                                        (!speakerObject.isFollowByCurrentUser() && (tmpActionLog.getActionType() == ActionType.Like || tmpActionLog.getActionType() == ActionType.Follow)))
                                                    speakerObject.setFollowByCurrentUser(!speakerObject.isFollowByCurrentUser());
                                            }
                                            break;
                                        case Category:
                                            CategoryRO categoryObject = realm.where(CategoryRO.class).equalTo("id", tmpActionLog.getTargetObjId()).findFirst();
                                            if (categoryObject != null) {
                                                if ((categoryObject.isFollowByCurrentUser() && (tmpActionLog.getActionType() == ActionType.UnLike || tmpActionLog.getActionType() == ActionType.UnFollow)) ||
                                                        (!categoryObject.isFollowByCurrentUser() && (tmpActionLog.getActionType() == ActionType.Like || tmpActionLog.getActionType() == ActionType.Follow)))
                                                    categoryObject.setFollowByCurrentUser(!categoryObject.isFollowByCurrentUser());
                                            }
                                            break;
                                        case Occasion:
                                            OccasionRO occasionObject = realm.where(OccasionRO.class).equalTo("id", tmpActionLog.getTargetObjId()).findFirst();
                                            if (occasionObject != null) {
                                                if ((occasionObject.isFollowByCurrentUser() && (tmpActionLog.getActionType() == ActionType.UnLike || tmpActionLog.getActionType() == ActionType.UnFollow)) ||
                                                        (!occasionObject.isFollowByCurrentUser() && (tmpActionLog.getActionType() == ActionType.Like || tmpActionLog.getActionType() == ActionType.Follow)))
                                                    occasionObject.setFollowByCurrentUser(!occasionObject.isFollowByCurrentUser());
                                            }
                                            break;
                                    }
                                    realm.commitTransaction();
                                } catch (Exception ex) {
                                    // On failure the open transaction is rolled back before the
                                    // exception is rethrown, so no partial flag change is
                                    // committed and the Realm can still be closed.
                                    if (realm.isInTransaction())
                                        realm.cancelTransaction();
                                    throw ex;
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "loadUserActionsFromServer: ", ex);
                                AppUtil.reportException(ex);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "loadUserActionsFromServer: ", ex);
            AppUtil.reportException(ex);
        }
    }

    /**
     * Runs after a send and marks each sent action as sent in Realm. The response body is not
     * read; only the connected flag decides whether anything happens.
     */
    public static void syncSentStatus(List<ActionLog> actionLogs, boolean connected, JSONObject response) {
        try {
            if (connected) {
                try (Realm realm = Realm.getDefaultInstance()) {
                    for (ActionLog actionLog : actionLogs) {
                        // This lookup matches only on event time and object id, without the target
                        // type that getOrCreateEquivalentActionLogRO also compares.
                        ActionLogRO actionLogRO = realm.where(ActionLogRO.class).equalTo("eventDate", actionLog.getEventDate()).and()
                                .equalTo("targetObjId", actionLog.getTargetObjId()).findFirst();
                        if (actionLogRO != null) {
                            realm.beginTransaction();
                            actionLogRO.setSendToServer(true);
                            realm.commitTransaction();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "syncData: ", ex);
            AppUtil.reportException(ex);
        }
    }

    public ActionLog(TargetType targetType, ActionType actionType, String description, int targetObjId, Date eventDate, boolean sendToServer) {
        this.targetType = targetType;
        this.actionType = actionType;
        this.targetObjId = targetObjId;
        this.description = description;
        this.eventDate = eventDate;
        this.sendToServer = sendToServer;
    }

    /**
     * Creates a new local action stamped with the current time and not yet sent.
     */
    public ActionLog(TargetType targetType, ActionType actionType, String description, int targetObjId) {
        this.targetType = targetType;
        this.actionType = actionType;
        this.targetObjId = targetObjId;
        this.description = description;
        this.eventDate = new Date();
        this.sendToServer = false;
    }

    public ActionLog(ClientUserAction userAction) {
        // intValue keeps only the low 32 bits of C, so the phone digits placed above bit 32 are
        // dropped before decoding.
        this.setActionCode(userAction.C.intValue());
        this.description = userAction.Desc;
        this.eventDate = new Date(userAction.D);
        this.sendToServer = true;
    }

    /**
     * Builds an action from a server history entry. Lower-case keys c and d are checked before C
     * and D, and Desc before desc. A missing key leaves 0 or "", which gives an epoch date and a
     * code that sets neither type.
     */
    public ActionLog(JSONObject jObject) {

        try {
            int actionCode = 0;
            long actionTimeStamp = 0;
            String Desc = "";
            if (jObject.has("c")) actionCode = jObject.getInt("c");
            else if (jObject.has("C")) actionCode = jObject.getInt("C");
            if (jObject.has("d")) actionTimeStamp = jObject.getLong("d");
            else if (jObject.has("D")) actionTimeStamp = jObject.getLong("D");
            if (jObject.has("Desc")) Desc = jObject.getString("Desc");
            else if (jObject.has("desc")) Desc = jObject.getString("desc");

            this.setActionCode(actionCode);
            this.description = Desc;
            this.eventDate = new Date(actionTimeStamp);
            this.sendToServer = true;

        } catch (JSONException e) {
            Log.e(TAG, "ActionLog Constructor: ", e);
            AppUtil.reportException(e);
        }
    }

    // Code layout: bits 0-3 action type, bits 4-7 target type, bits 8+ target object id
    private void setActionCode(Integer actionCode) {
        // This reverses getActionCode without the phone part. Example: 1315 gives targetObjId
        // 1315>>8 = 5, action nibble 3 (Like) and target nibble 2 (Album). Nibble values with no
        // case leave the corresponding field unchanged.
        this.targetObjId = actionCode >> 8;
        switch (actionCode & 0xF) {
            case 1:
                this.actionType = ActionType.Open;
                break;
            case 2:
                this.actionType = ActionType.Download;
                break;
            case 3:
                this.actionType = ActionType.Like;
                break;
            case 4:
                this.actionType = ActionType.Follow;
                break;
            case 5:
                this.actionType = ActionType.UserData;
                break;
            case 6:
                this.actionType = ActionType.UnLike;
                break;
            case 7:
                this.actionType = ActionType.UnFollow;
                break;
        }

        switch ((actionCode & 0xF0) >> 4) {
            case 1:
                this.targetType = TargetType.Media;
                break;
            case 2:
                this.targetType = TargetType.Album;
                break;
            case 3:
                this.targetType = TargetType.Speaker;
                break;
            case 4:
                this.targetType = TargetType.Category;
                break;
            case 5:
                this.targetType = TargetType.Occasion;
                break;
            case 6:
                this.targetType = TargetType.Tag;
                break;
            case 7:
                this.targetType = TargetType.Application;
                break;
            case 8:
                this.targetType = TargetType.Search;
                break;
            case 9:
                this.targetType = TargetType.TrackList;
                break;
            case 10:
                this.targetType = TargetType.Settings;
                break;
            case 11:
                this.targetType = TargetType.Comment;
                break;
        }
    }

    /**
     * Asks ApiService for the current user's action history since lastUpdatedDate, or with a null
     * date when none is given. The response is handled by loadUserActionsFromServer. A result of
     * true means a request was made for a user with a phone number, not that it succeeded.
     */
    public static boolean loadUserActions(Context context, Date lastUpdatedDate) {
        boolean result = false;
        UserClient cu = UserClient.getUserClient(context);
        Long lastFetch = null;
        if (lastUpdatedDate != null)
            lastFetch = lastUpdatedDate.getTime();
        if (cu != null && cu.getPhoneNumber() != null) {
            new ApiService(context).getUserActionHistory(
                    (connected, response) -> loadUserActionsFromServer(context, connected, response),
                    cu.getPhoneNumber(), lastFetch);
            result = true;
        }
        return result;
    }

    /**
     * Only records that pass isValidAction are sent. When none pass, no request is made, and
     * syncSentStatus later marks exactly the ActionLog objects that were sent.
     */
    public static void sendUserActions(Context context, List<ActionLogRO> actionLogs) {
        ArrayList<ActionLog> actionLogArray = new ArrayList<ActionLog>();

        for (ActionLogRO actionLogRO : actionLogs) {
            if (actionLogRO.isValidAction())
                actionLogArray.add(actionLogRO.getActionLogObject());
        }

        if (!actionLogArray.isEmpty()) {
            new ApiService(context).sendUserActivityLog(
                    (connected, response) -> syncSentStatus(actionLogArray, connected, response),
                    actionLogArray);
        }
    }

}
