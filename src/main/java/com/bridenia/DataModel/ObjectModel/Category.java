/*
 * Represents a content category with its labels, image and follower state, and toggles the current
 * user's follow on it. follow flips the follow flag and follower count both on the given object
 * and on the matching CategoryRO record in the default Realm, after adding an ActionLog entry for
 * the change. The JSON constructor fills the fields found in a server object; the follow flag is
 * not among them.
 */
package com.bridenia.DataModel.ObjectModel;

import android.util.Log;

import com.google.gson.Gson;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.CategoryRO;

import io.realm.Realm;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Serializable {
    private int id;
    private String mainCatLabel;
    private String subject;
    private String imageUrl;
    private boolean followByCurrentUser;
    private int followerCount;

    public Category() {
    }

    /**
     * Returns the new follow state, true after following and false after unfollowing, or null when
     * the category is null, has no stored CategoryRO with the same id, or an exception occurs;
     * with no stored record nothing is logged or changed.
     */
    public static Boolean follow(Category category) {

        Boolean result = null;

        if (category != null) {


            // try-with-resources closes the Realm instance on every path, including the catch.
            try (Realm realm = Realm.getDefaultInstance()) {
                CategoryRO tempCategoryRO = realm.where(CategoryRO.class).equalTo("id", category.getId()).findFirst();
                if (tempCategoryRO != null) {
                    if (category.isFollowByCurrentUser()) {
                        // The action is logged first, then the in-memory object, then the stored
                        // record inside a transaction; each count moves by one from its own
                        // current value, so the two copies can differ if they already did.
                        ActionLogRO.AddLogToDB(new ActionLog(TargetType.Category, ActionType.UnFollow, null, category.getId()));

                        category.setFollowByCurrentUser(false);
                        category.setFollowerCount(category.getFollowerCount() - 1);

                        realm.beginTransaction();
                        tempCategoryRO.setFollowByCurrentUser(false);
                        tempCategoryRO.setFollowerCount(tempCategoryRO.getFollowerCount() - 1);
                        realm.commitTransaction();

                        result = false;
                    } else {
                        ActionLogRO.AddLogToDB(new ActionLog(TargetType.Category, ActionType.Follow, null, category.getId()));

                        category.setFollowByCurrentUser(true);
                        category.setFollowerCount(category.getFollowerCount() + 1);

                        realm.beginTransaction();
                        tempCategoryRO.setFollowByCurrentUser(true);
                        tempCategoryRO.setFollowerCount(tempCategoryRO.getFollowerCount() + 1);
                        realm.commitTransaction();

                        result = true;
                    }
                }
            } catch (Exception ex) {
                Log.e("CategoryRO", "follow: " + new Gson().toJson(category), ex);
                result = null;
            }
        }

        return result;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    /**
     * Appends the subject in parentheses only when it is non-empty and differs from the main
     * label: "Lectures" with subject "History" gives "Lectures (History)", while subject
     * "Lectures" gives just "Lectures".
     */
    public String getFullTitle() {
        return mainCatLabel + ((subject != null && subject.length() > 0 && !subject.equals(mainCatLabel)) ? (" (" + subject + ")") : "");
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMainCatLabel() {
        return mainCatLabel;
    }

    public String getSubject() {
        return subject;
    }

    public boolean isFollowByCurrentUser() {
        return followByCurrentUser;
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

    public void setMainCatLabel(String mainCatLabel) {
        this.mainCatLabel = mainCatLabel;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }


    /**
     * Missing keys leave the defaults; a JSONException stops at the failing key and is only
     * printed, so earlier fields keep their parsed values.
     */
    public Category(JSONObject jsonObject) {
        try {
            if (jsonObject.has("CategoryId")) {
                id = jsonObject.getInt("CategoryId");
            }

            if (jsonObject.has("MainCatLabel")) {
                mainCatLabel = jsonObject.getString("MainCatLabel");
            }

            if (jsonObject.has("Subject")) {
                subject = jsonObject.getString("Subject");
            }

            if (jsonObject.has("ImageUrl")) {
                imageUrl = jsonObject.getString("ImageUrl");
            }


            if (jsonObject.has("FollowerCount")) {
                followerCount = jsonObject.getInt("FollowerCount");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
