/*
 * Holds a folder of albums, shaped like Album one level up: albums are added one at a time with
 * repeated ids skipped, or loaded in bulk from stored AlbumRO records or from a ready list. Title,
 * description, image, counts and order are plain settable fields.
 */
package com.bridenia.DataModel.ObjectModel;

import com.bridenia.DataModel.RealmDTO.AlbumRO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Folder implements Serializable {

    private int id;
    private String title;
    private String description;
    /**
     * Null after the no-arg constructor until addAlbum, setMediaList or setMediaList2 sets it.
     */
    private List<Album> albumList;
    private String imageUrl;
    private int favoriteCount;
    private boolean likeByCurrentUser;
    private int systemCode;
    private int order;

    public Folder() {
    }

    public Folder(int id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
        albumList = new ArrayList<>();
    }

    public Folder(int id) {
        this.id = id;
        albumList = new ArrayList<>();
    }

    private static boolean containsAlbumId(List<Album> list, int id) {
        for (Album object : list) {
            if (object.getId() == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares by album id only, so a second Album with an id already present is dropped even if
     * its other fields differ.
     */
    public void addAlbum(Album media) {
        if (albumList == null) {
            albumList = new ArrayList<>();
        }


        if (!containsAlbumId(albumList, media.getId())) {
            albumList.add(media);
        }

    }

    /**
     * Returns the list itself, so changes made by the caller alter this folder.
     */
    public List<Album> getAlbumList() {
        return albumList;
    }

    public String getDescription() {
        return description;
    }

    public int getFavoriteCount() {
        return favoriteCount;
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

    public int getSystemCode() {
        return systemCode;
    }

    public String getTitle() {
        return title;
    }

    public boolean isLikeByCurrentUser() {
        return likeByCurrentUser;
    }

    /**
     * Reverses in place; the list must already exist.
     */
    public void reverseAlbums() {
        Collections.reverse(albumList);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Sets favoriteCount and keeps the old value when given a negative number.
     */
    public void setFollowerCount(int favoriteCount) {
        if (favoriteCount >= 0) {
            this.favoriteCount = favoriteCount;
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

    /**
     * Converts each AlbumRO, in order, into a new list; null input keeps the current list.
     */
    public void setMediaList(List<AlbumRO> mediaListRO) {
        if (mediaListRO != null) {
            albumList = new ArrayList<>();
            for (int i = 0; i < mediaListRO.size(); ++i) {
                albumList.add(mediaListRO.get(i).getAlbumObject());
            }
        }
    }

    public void setMediaList2(List<Album> mediaListRO) {
        // Adopts the caller's list reference without copying or checking ids.
        albumList = mediaListRO;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setSystemCode(int systemCode) {
        this.systemCode = systemCode;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
