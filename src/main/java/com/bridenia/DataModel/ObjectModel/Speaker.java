/*
 * Models a speaker with a name, description, image, follower count, DeadTime date and the current
 * user's follow state, filled from JSON or setters. follow toggles the follow state and keeps the
 * follower count in step. It first writes a Follow or UnFollow ActionLog and then updates the
 * passed object. Last, it updates the stored SpeakerRO with the same id inside one Realm
 * transaction.
 */
package com.bridenia.DataModel.ObjectModel;

import android.util.Log;

import com.google.gson.Gson;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.SpeakerRO;

import app.update.AppUtil;

import io.realm.Realm;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Speaker implements Serializable {

    private int id;
    private String speakerName;
    private String description;
    private String imageUrl;
    private boolean followByCurrentUser;
    /**
     * follow raises or lowers this by exactly one, both on the object and on the stored record.
     */
    private int followerCount;
    private Date deadTime;

    public Speaker() {
    }

    public Date getDeadTime() {
        return deadTime;
    }

    public String getDescription() {
        return description;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSpeakerName() {
        return speakerName;
    }

    public boolean isFollowByCurrentUser() {
        return followByCurrentUser;
    }

    public void setDeadTime(Date deadTime) {
        this.deadTime = deadTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFollowByCurrentUser(boolean followByCurrentUser) {
        this.followByCurrentUser = followByCurrentUser;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSpeakerName(String speakerName) {
        this.speakerName = speakerName;
    }

    /**
     * Keys are copied only when present. followByCurrentUser is not read here and starts false. A
     * JSONException is printed, and the keys after the failing one stay unset.
     */
    public Speaker(JSONObject speakerObject) {
        try {
            if (speakerObject.has("SpeakerId"))
                this.id = speakerObject.getInt("SpeakerId");

            if (speakerObject.has("SpeakerName"))
                this.speakerName = speakerObject.getString("SpeakerName");

            if (speakerObject.has("ImageUrl"))
                this.imageUrl = speakerObject.getString("ImageUrl");

            if (speakerObject.has("Description"))
                this.description = speakerObject.getString("Description");

            if (speakerObject.has("FollowerCount"))
                this.followerCount = speakerObject.getInt("FollowerCount");

            // The pattern's Z expects a numeric offset such as +0000. What happens on text that
            // does not match is decided inside AppUtil.parseDate.
            if (speakerObject.has("DeadTime"))
                this.deadTime = AppUtil.parseDate(speakerObject.getString("DeadTime"),
                        "yyyy-MM-dd'T'HH:mm:ssZ");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the new follow state. It returns null for a null speaker, for a missing stored
     * record, or when any exception is thrown.
     */
    public static Boolean follow(Speaker speaker) {

        if (speaker != null) {

            try (Realm realm = Realm.getDefaultInstance()) {

                SpeakerRO speakerRO = realm.where(SpeakerRO.class)
                        .equalTo("id", speaker.getId()).findFirst();

                if (speakerRO != null) {

                    // The branch follows the passed object's flag, and the stored flag is then
                    // forced to the same new value.
                    if (speaker.isFollowByCurrentUser()) {

                        //isFollow

                        ActionLog actionLog = new ActionLog(TargetType.Speaker, ActionType.UnFollow,
                                null, speaker.getId());
                        ActionLogRO.AddLogToDB(actionLog);

                        speaker.setFollowByCurrentUser(false);
                        // The object and the stored record each adjust their own count, so any gap
                        // between them persists. For example, object 10 and store 12 become 9 and
                        // 11 on an unfollow.
                        speaker.setFollowerCount(speaker.getFollowerCount() - 1);
                        realm.beginTransaction();
                        speakerRO.setFollowByCurrentUser(false);
                        speakerRO.setFollowerCount(speakerRO.getFollowerCount() - 1);
                        realm.commitTransaction();

                        return false;
                    } else {

                        //NotFollow

                        ActionLog actionLog = new ActionLog(TargetType.Speaker, ActionType.Follow,
                                null, speaker.getId());
                        ActionLogRO.AddLogToDB(actionLog);

                        speaker.setFollowByCurrentUser(true);
                        speaker.setFollowerCount(speaker.getFollowerCount() + 1);
                        realm.beginTransaction();
                        speakerRO.setFollowByCurrentUser(true);
                        speakerRO.setFollowerCount(speakerRO.getFollowerCount() + 1);
                        realm.commitTransaction();

                        return true;
                    }
                }
            } catch (Exception e) {
                // Exceptions are only logged, with the speaker as JSON, and are not passed to
                // AppUtil.reportException; the method then returns null.
                Log.e("SpeakerRO", "follow: " + new Gson().toJson(speaker), e);
            }
        }

        return null;
    }
}
