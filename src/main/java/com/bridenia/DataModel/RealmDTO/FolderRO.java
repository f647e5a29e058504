/*
 * Stores a folder record in Realm and converts it both ways. One constructor builds it from a JSON
 * object and resolves its album ids against albums already saved in the default Realm.
 * getFolderObject turns it back into a plain Folder and converts its albums one by one. Albums
 * must therefore be stored before folders are parsed, or their ids are dropped.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.Folder;

import app.update.AppUtil;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderRO extends RealmObject {
    @PrimaryKey
    private int id;
    private int systemCode;
    private String title;
    private String imageUrl;
    private String description;
    private int favoriteCount;
    private boolean likeByCurrentUser;
    private RealmList<AlbumRO> albumList;
    /**
     * Never read from JSON: every constructor except the empty one sets it to 99999, and only
     * setOrder changes it afterwards.
     */
    private int order;

    /**
     * Never returns null: a missing list yields a fresh empty list that is not stored on the
     * folder, so adding to it leaves albumList unchanged.
     */
    public RealmList<AlbumRO> getAlbumList() {
        if (albumList == null) {
            return new RealmList<>();
        } else {
            return albumList;
        }
    }

    public String getDescription() {
        return description;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    /**
     * favoriteCount is passed on as the Folder's follower count, and each album is converted in
     * list order through AlbumRO.getAlbumObject.
     */
    public Folder getFolderObject() {
        Folder f = new Folder(id, title, description);
        f.setSystemCode(systemCode);
        f.setImageUrl(imageUrl);
        f.setFollowerCount(favoriteCount);
        f.setLikeByCurrentUser(likeByCurrentUser);
        f.setOrder(order);
        for (AlbumRO a : getAlbumList()) {
            f.addAlbum(a.getAlbumObject());
        }
        return f;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public boolean isLikeByCurrentUser() {
        return likeByCurrentUser;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Negative values are ignored and the old count kept, e.g. setFollowerCount(-1) on a count of
     * 12 leaves 12; the value is stored in favoriteCount.
     */
    public void setFollowerCount(int follower) {
        if (follower >= 0) {
            favoriteCount = follower;
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLikeByCurrentUser(boolean likeByCurrentUser) {
        this.likeByCurrentUser = likeByCurrentUser;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public FolderRO() {
    }

    /**
     * Every key is optional, and missing ones keep Java defaults (0, null, false);
     * likeByCurrentUser is never read. On a JSONException the error is printed and reported, and
     * fields parsed before the failing key stay set.
     */
    public FolderRO(JSONObject jObject) {
        try {
            if (jObject.has("FolderId"))   id = jObject.getInt("FolderId");
            if (jObject.has("SystemCode")) systemCode = jObject.getInt("SystemCode");
            if (jObject.has("Title"))      title = jObject.getString("Title");
            if (jObject.has("ImageUrl"))   imageUrl = jObject.getString("ImageUrl");
            if (jObject.has("Description"))description = jObject.getString("Description");
            if (jObject.has("FavoriteCount")) favoriteCount = jObject.getInt("FavoriteCount");
            order = 99999;

            if (jObject.has("AlbumIdList")) {
                ArrayList<Integer> albumIds;
                Realm realm = Realm.getDefaultInstance();
                try {
                    JSONArray jArray = jObject.getJSONArray("AlbumIdList");
                    // All ids are parsed before albumList is created, so a bad entry throws before
                    // assignment and albumList stays null, which getAlbumList reports as empty.
                    albumIds = new ArrayList<>();
                    for(int i=0 ; i<jArray.length() ; i++) {
                        albumIds.add(jArray.getInt(i));
                    }
                    albumList = new RealmList<>();
                    for(int i=0 ; i<albumIds.size() ; i++) {
                        AlbumRO a = realm.where(AlbumRO.class).equalTo("id", albumIds.get(i)).findFirst();
                        // Ids with no stored AlbumRO are skipped: AlbumIdList [3, 7] with only
                        // album 7 saved gives a one-element list.
                        if (a!=null) albumList.add(a);
                    }
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtil.reportException(e);
        }
    }

    public FolderRO(int i, String t, String d) {
        id = i;
        title = t;
        description = d;
        albumList = new RealmList<>();
        order = 99999;
    }

    public FolderRO(int folderId) {
        id = folderId;
        albumList = new RealmList<>();
        order = 99999;
    }
}
