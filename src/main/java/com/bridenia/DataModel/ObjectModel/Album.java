/*
 * Holds one album of media and keeps its media list free of repeated ids. Media enter one at a
 * time through addMedia, in bulk from stored MediaRO records through setMediaList, or as a ready
 * list through setMediaList2. The id alone decides whether the album counts as a category,
 * occasion, speaker or user-favorite album, by testing it against ranges taken from
 * BaseInfoParser.
 */
package com.bridenia.DataModel.ObjectModel;

import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.RealmDTO.MediaRO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Album implements Serializable {

    private int id;
    private String title;
    private String description;
    /**
     * Null after the no-arg constructor; addMedia and removeMedia create it on demand, but
     * getMediaList and reverseMedia see it as it is.
     */
    private List<Media> mediaList;
    private String imageUrl;
    private int favoriteCount;
    private boolean likeByCurrentUser;
    private int systemCode;
    private int order;

    public Album() {
    }

    public Album(int id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
        mediaList = new ArrayList<>();
    }

    public Album(int id) {
        this.id = id;
        mediaList = new ArrayList<>();
    }

    /**
     * Linear scan comparing ids only, so two different Media objects with the same id count as the
     * same entry.
     */
    private static boolean containsMediaId(List<Media> list, int id) {
        for (Media object : list) {
            if (object.getId() == id) {
                return true;
            }
        }

        return false;
    }

    public void addMedia(Media media) {
        if (mediaList == null) {
            mediaList = new ArrayList<>();
        }


        if (!containsMediaId(mediaList, media.getId())) {
            mediaList.add(media);
        }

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

    /**
     * Returns the list itself, not a copy, so changes made by the caller alter this album.
     */
    public List<Media> getMediaList() {
        return mediaList;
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

    /**
     * Inclusive at both ends: an id equal to the base or to base plus virtualAlbumsIdRange
     * matches; the three checks below follow the same pattern with their own base.
     */
    public boolean isCategoryAlbum() {
        return id >= BaseInfoParser.categoryAlbumsBaseId && id <= BaseInfoParser.categoryAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange;
    }

    public boolean isLikeByCurrentUser() {
        return likeByCurrentUser;
    }

    public boolean isOccasionAlbum() {
        return id >= BaseInfoParser.occasionAlbumsBaseId && id <= BaseInfoParser.occasionAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange;
    }

    public boolean isSpeakerAlbum() {
        return id >= BaseInfoParser.speakerAlbumsBaseId && id <= BaseInfoParser.speakerAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange;
    }

    public boolean isUserFavoriteAlbum() {
        return id >= BaseInfoParser.userFavoriteAlbumsBaseId && id <= BaseInfoParser.userFavoriteAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange;
    }

    public void removeMedia(int mediaId) {
        if (mediaList == null) {
            mediaList = new ArrayList<>();
        }

        // Removes every entry with the id, not just the first; stepping i back after a removal
        // re-checks the element that shifted into slot i, so adjacent matches are not skipped.
        for (int i = 0; i < mediaList.size(); ++i) {
            if (mediaList.get(i).getId() == mediaId) {
                mediaList.remove(i);
                --i;
            }
        }
    }

    /**
     * Reverses in place and needs mediaList to be non-null.
     */
    public void reverseMedia() {
        Collections.reverse(mediaList);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Writes favoriteCount and ignores negative values, keeping the previous count.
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
     * A null argument leaves the current list untouched; otherwise a new list is built in the same
     * order.
     */
    public void setMediaList(List<MediaRO> mediaListRO) {
        if (mediaListRO != null) {
            mediaList = new ArrayList<>();
            for (int i = 0; i < mediaListRO.size(); ++i) {
                mediaList.add(mediaListRO.get(i).getMediaObject());
            }
        }
    }

    public void setMediaList2(List<Media> mediaListRO) {
        // Stores the given reference itself, so album and caller share one list, and no duplicate
        // check is made.
        mediaList = mediaListRO;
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
