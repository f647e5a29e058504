/*
 * Keeps an album in Realm and converts it back into an Album object. It can be built from a server
 * JSON object, from an id, or from an id, title and description, and it holds a list of MediaRO
 * rows already stored in Realm. getAlbumObject copies the fields into an Album and, for two system
 * codes, reorders its media. The JSON constructor and like() each open the default Realm and close
 * it in try-with-resources. like() switches the current user's like on both a passed Album and its
 * stored row, writing an ActionLog first.
 */
package com.bridenia.DataModel.RealmDTO;

import android.util.Log;

import com.google.gson.Gson;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.ActionType;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.TargetType;

import app.update.SortType;
import app.update.AppUtil;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumRO  extends RealmObject {
    /**
     * Realm identifies the stored row by this id; like() and the media lookups query on the "id"
     * field.
     */
    @PrimaryKey
    private int id;
    private int systemCode;
    /**
     * Kept non-negative by setFollowerCount, but the JSON constructor assigns it directly, so a
     * negative server value is stored as is.
     */
    private int favoriteCount;
    private int order;
    private String title;
    private String description;
    private String imageUrl;
    private RealmList<MediaRO> mediaList;

    private boolean likeByCurrentUser;

    public void setLikeByCurrentUser(boolean likeByCurrentUser) {
        this.likeByCurrentUser = likeByCurrentUser;
    }
    public boolean isLikeByCurrentUser() {
        return likeByCurrentUser;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    public void setId(int id) {
        this.id = id;
    }
    /**
     * A negative value is ignored, not clamped, so the count keeps its old value; for example,
     * removing a like when the count is 0 passes -1 and the count stays 0.
     */
    public void setFollowerCount(int followerCount) {
        if(followerCount>=0)
        this.favoriteCount = followerCount;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public void setSystemCode(int systemCode) {
        this.systemCode = systemCode;
    }

    public String getDescription() {
        return description;
    }
    public int getFavoriteCount() {
        return favoriteCount;
    }

    public String getImageUrl() {
        return imageUrl;
    }
    public int getId() {
        return id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }


    /**
     * When the field is null this returns a new empty list that is not stored, so anything added
     * to that result is lost; addMedia creates the stored list instead.
     */
    public RealmList<MediaRO> getMediaList(){
        if(mediaList==null)return new RealmList<>();
        return mediaList;
    }
    public int getSystemCode() {
        return systemCode;
    }
    public String getTitle() {
        return title;
    }
    public AlbumRO(){}

    public AlbumRO(int id,String title,String description) {
        setId(id);
        setTitle(title);
        setDescription(description);
        this.mediaList = new RealmList<MediaRO>();
        // 99999 is the default order in every constructor that takes arguments.
        setOrder(99999);
    }

    public AlbumRO(int id) {
        setId(id);
        this.mediaList = new RealmList<MediaRO>();
        setOrder(99999);
    }

    /**
     * Keys that are absent leave their fields at the defaults (0, false or null). A JSONException
     * stops parsing midway, keeps the fields already set, and is printed and reported rather than
     * thrown.
     */
    public AlbumRO(JSONObject jsonObject) {
        try {
            if(jsonObject.has("AlbumId")){
                setId(jsonObject.getInt("AlbumId"));}
            if(jsonObject.has("SystemCode")){
                setSystemCode(jsonObject.getInt("SystemCode"));}
            if(jsonObject.has("Title")){
                setTitle(jsonObject.getString("Title"));}
            if(jsonObject.has("ImageUrl")){
                setImageUrl(jsonObject.getString("ImageUrl"));}
            if(jsonObject.has("Description")){
                setDescription(jsonObject.getString("Description"));}
            if(jsonObject.has("FavoriteCount")){
                this.favoriteCount = jsonObject.getInt("FavoriteCount");}
            setOrder(99999);
            if(jsonObject.has("MediaIdList")){
                // Each id in MediaIdList is looked up in the default Realm in list order, and ids
                // with no stored MediaRO are dropped; for example, [5,7,9] with only 5 and 9
                // stored gives a list of two.
                try(Realm realm = Realm.getDefaultInstance()){
                JSONArray jsonArray= jsonObject.getJSONArray("MediaIdList");
                List<Integer> mediaIdList = new ArrayList<>();
                for(int i=0;i<jsonArray.length();i++){
                    mediaIdList.add(jsonArray.getInt(i));
                }
                this.mediaList = new RealmList<MediaRO>();
                for(int i=0;i<mediaIdList.size();i++){
                    MediaRO mediaRO=realm.where(MediaRO.class).equalTo("id",mediaIdList.get(i)).findFirst();
                    if(mediaRO!=null)
                        getMediaList().add(mediaRO);
                }
            }
        } }catch (JSONException e) {
            e.printStackTrace();
            AppUtil.reportException(e);
        }
    }

    /**
     * Copies the scalar fields, converts each stored MediaRO, then for two system codes replaces
     * the Album's media list with a sorted copy.
     */
    public Album getAlbumObject() {
        Album album = new Album(getId(),getTitle(),getDescription());
        album.setSystemCode(getSystemCode());
        album.setImageUrl(getImageUrl());
        album.setFollowerCount(getFavoriteCount());
        album.setLikeByCurrentUser(isLikeByCurrentUser());
        album.setOrder(getOrder());
        for (MediaRO mediaRO: mediaList
             ) {
            album.addMedia(mediaRO.getMediaObject());
        }
        // A system code of userFavoriteAlbumsBaseId+3 sorts by Newest and
        // userFavoriteAlbumsBaseId+2 sorts by Popularity; every other code keeps the stored order.
        if(getSystemCode() == BaseInfoParser.userFavoriteAlbumsBaseId+3){
            ArrayList la = new ArrayList<>(album.getMediaList());
            AppUtil.sortByComparator(la,SortType.Newest);
            album.setMediaList2(la);
        }else if(getSystemCode() == BaseInfoParser.userFavoriteAlbumsBaseId+2){
            ArrayList la = new ArrayList<>(album.getMediaList());
            AppUtil.sortByComparator(la,SortType.Popularity);
            album.setMediaList2(la);
        }
        return album;
    }

    /**
     * Returns true after a like and false after an unlike; returns null when album is null, when
     * its id is at or above userTrackListAlbumsBaseId, when no stored row matches, or when any
     * exception is caught and reported.
     */
    public static Boolean like (Album album){
            if(album==null||album.getId()>=BaseInfoParser.userTrackListAlbumsBaseId)
                return null;
        try ( Realm realm = Realm.getDefaultInstance()) {
            Boolean result=null;
        AlbumRO albumRO = realm.where(AlbumRO.class)
                .equalTo("id", album.getId())
                .findFirst();
        if (albumRO != null) {
            // The direction comes from the passed Album's flag, not the stored row's, and both
            // objects are then set to the opposite value.
            if (album.isLikeByCurrentUser()) {
                // The log entry is written before the transaction starts, so it is already added
                // even if the commit throws.
                ActionLogRO.AddLogToDB(new ActionLog(TargetType.Album, ActionType.UnLike, null, album.getId()));
                album.setLikeByCurrentUser(false);
                album.setFollowerCount(album.getFavoriteCount() - 1);

                realm.beginTransaction();
                albumRO.setLikeByCurrentUser(false);
                // The setter's non-negative rule also applies here, so unliking at a count of 0
                // leaves 0.
                albumRO.setFollowerCount(albumRO.getFavoriteCount() - 1);
                realm.commitTransaction();
                result=false;
            } else {
                ActionLogRO.AddLogToDB(new ActionLog(TargetType.Album, ActionType.Like, null, album.getId()));
                album.setLikeByCurrentUser(true);
                album.setFollowerCount(album.getFavoriteCount() + 1);

                realm.beginTransaction();
                albumRO.setLikeByCurrentUser(true);
                albumRO.setFollowerCount(albumRO.getFavoriteCount() + 1);
                realm.commitTransaction();
                result=true;
            } } return result;
        } catch (Exception e) {
            Log.e("AlbumRO", "like: "+ new Gson().toJson(album), e);
            AppUtil.reportException(e);
        }
            return null;
    }

    /**
     * Creates the list the first time it is needed and ignores a null media.
     */
    public void addMedia(MediaRO media) {
        if(mediaList==null){
            this.mediaList = new RealmList<MediaRO>();
        }
        if(media!=null)
        mediaList.add(media);
    }

    /**
     * Compares each non-null entry's id with mediaId and removes the entries that match.
     */
    public void removeMedia(int mediaId) {
        if(mediaList==null){
            this.mediaList = new RealmList<MediaRO>();
        }
        for(int i=0;i<mediaList.size();i++){
            if(mediaList.get(i)!=null && mediaList.get(i).getId()==mediaId){
                mediaList.remove(i);
                i--;
            }
        }
    }
}
