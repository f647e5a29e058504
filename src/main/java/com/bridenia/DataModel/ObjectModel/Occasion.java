/*
 * Models an occasion with an id, title, image URL, display order and the current user's follow
 * state, filled from JSON or setters. follow toggles that state and first records a Follow or
 * UnFollow ActionLog through ActionLogRO. It then flips the flag on the passed object and writes
 * the same value to the stored OccasionRO with the matching id. The in-memory object and the
 * stored record therefore end with the same flag.
 */
package com.bridenia.DataModel.ObjectModel;

import android.util.Log;

import com.google.gson.Gson;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.OccasionRO;

import io.realm.Realm;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Occasion implements Serializable {

    private int id;
    private String title;
    private String imageUrl;
    private boolean followByCurrentUser;
    private int orderIndex;

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public String getTitle() {
        return title;
    }


    public boolean isFollowByCurrentUser() {
        return followByCurrentUser;
    }

    public void setFollowByCurrentUser(boolean followByCurrentUser) {
        this.followByCurrentUser = followByCurrentUser;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Each key is copied only when present, so missing ones stay at 0 or null. followByCurrentUser
     * is never read here and starts false. A JSONException is printed, and the keys after the
     * failing one are skipped.
     */
    public Occasion(JSONObject occasionObject) {
        try {
            if (occasionObject.has("OccasionId"))
                this.id = occasionObject.getInt("OccasionId");

            if (occasionObject.has("OccasionName"))
                this.title = occasionObject.getString("OccasionName");

            if (occasionObject.has("ImageUrl"))
                this.imageUrl = occasionObject.getString("ImageUrl");

            if (occasionObject.has("OrderIndex"))
                this.orderIndex = occasionObject.getInt("OrderIndex");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public Occasion() {
    }

    /**
     * Returns the new follow state: false after an unfollow, true after a follow. It returns null
     * when the occasion is null, when no stored record has its id, or when an exception is thrown.
     */
    public static Boolean follow(Occasion occasion) {

        if (occasion != null) {

            try (Realm realm = Realm.getDefaultInstance()) {

                OccasionRO occasionRO = realm.where(OccasionRO.class)
                        .equalTo("id", occasion.getId()).findFirst();

                if (occasionRO != null) {

                    // The branch is chosen from the passed object's flag, not the stored one; the
                    // stored flag is then overwritten with the same new value.
                    if (occasion.isFollowByCurrentUser()) {

                        //isFollow

                        ActionLog actionLog = new ActionLog(TargetType.Occasion, ActionType.UnFollow,
                                null, occasion.getId());
                        // The log entry is written before either flag changes. If the transaction
                        // below throws, this entry and the flipped in-memory flag remain, and the
                        // method returns null.
                        ActionLogRO.AddLogToDB(actionLog);

                        occasion.setFollowByCurrentUser(false);
                        realm.beginTransaction();
                        occasionRO.setFollowByCurrentUser(false);
                        realm.commitTransaction();

                        return false;
                    } else {

                        //NotFollow

                        ActionLog actionLog = new ActionLog(TargetType.Occasion, ActionType.Follow,
                                null, occasion.getId());
                        ActionLogRO.AddLogToDB(actionLog);

                        occasion.setFollowByCurrentUser(true);
                        realm.beginTransaction();
                        occasionRO.setFollowByCurrentUser(true);
                        realm.commitTransaction();

                        return true;
                    }
                }
            } catch (Exception e) {
                // Failures are only logged, with the occasion serialized as JSON, and not
                // reported. Control then falls through to return null.
                Log.e("OccasionRO", "follow: " + new Gson().toJson(occasion), e);
            }
        }

        return null;
    }
}
