/*
 * Carries what the app shows and tracks for one media item: descriptive text, counts, linked
 * category, occasion, speaker, media and content types, dates, tags, and the current user's like,
 * open state and playback position. It is a plain field holder except for identity: equals,
 * hashCode and compareTo use only the id, so lists, sets and sorting treat two Media objects with
 * the same id as the same item, whatever their other fields hold.
 */
package com.bridenia.DataModel.ObjectModel;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Media implements Serializable, Comparable<Media> {
    private int id;
    private String title;
    private String summary;
    /**
     * Also decides isLive: a null or empty size marks the item as live.
     */
    private String mediaSize;
    private int playCount;
    private int downloadCount;
    private Category category;
    private Date date;
    private Date publishDate;
    private Occasion occasion;
    private Speaker speaker;
    private MediaType mediaType;
    private Date lastOpenDateByCurrentUser;
    private String location;
    /**
     * May be null; nothing here creates it.
     */
    private List<String> tags;
    private String trackLength;
    private ContentType contentType;
    private String imageUrl;
    private int favoriteCount;
    private boolean likeByCurrentUser;
    private int openState;
    /**
     * Stored as given; no unit or range is enforced here.
     */
    private int lastPlayingPosition;
    private String notification;
    /**
     * Read through getIsFree and written through setIsFree rather than an is-prefixed getter.
     */
    private boolean isFree;

    public Category getCategory() {
        return category;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public Date getDate() {
        return date;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public int getId() {
        return this.id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean getIsFree() {
        return isFree;
    }

    public Date getLastOpenDateByCurrentUser() {
        return lastOpenDateByCurrentUser;
    }

    public int getLastPlayingPosition() {
        return lastPlayingPosition;
    }

    public String getLocation() {
        return location;
    }

    public String getMediaSize() {
        return mediaSize;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getNotification() {
        return notification;
    }

    public Occasion getOccasion() {
        return occasion;
    }

    public int getOpenState() {
        return openState;
    }

    public int getPlayCount() {
        return playCount;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public Speaker getSpeaker() {
        return speaker;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Returns the stored list reference itself, which may be null.
     */
    public List<String> getTags() {
        return tags;
    }


    /**
     * Returns trackLength; the getter and setter names differ.
     */
    public String getTimeLen() {
        return trackLength;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isLikeByCurrentUser() {
        return likeByCurrentUser;
    }

    /**
     * Depends only on mediaSize: null or "" gives true, any other text, even spaces, gives false.
     */
    public boolean isLive() {
        return mediaSize == null || mediaSize.length() == 0;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIsFree(boolean isFree) {
        this.isFree = isFree;
    }

    public void setLastOpenDateByCurrentUser(Date lastOpenDateByCurrentUser) {
        this.lastOpenDateByCurrentUser = lastOpenDateByCurrentUser;
    }

    public void setLastPlayingPosition(int lastPlayingPosition) {
        this.lastPlayingPosition = lastPlayingPosition;
    }

    public void setLikeByCurrentUser(boolean likeByCurrentUser) {
        this.likeByCurrentUser = likeByCurrentUser;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMediaSize(String mediaSize) {
        this.mediaSize = mediaSize;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public void setOccasion(Occasion occasion) {
        this.occasion = occasion;
    }

    public void setOpenState(int openState) {
        this.openState = openState;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }

    public void setSpeaker(Speaker speaker) {
        this.speaker = speaker;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackLength(String trackLength) {
        this.trackLength = trackLength;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, matching equals so equal items land in the same bucket.
        return id;
    }

    @Override
    public boolean equals(Object object) {
        // instanceof already rejects null; beyond the same-reference shortcut, equality is id
        // equality only.
        return object != null && object instanceof Media && ((object == this) || ((Media) object).getId() == id);
    }

    @Override
    public int compareTo(Media o) {
        // Orders by ascending id: ids 3 and 7 give 3 - 7 = -4, so 3 sorts first; a null argument
        // throws NullPointerException when getId is called.
        if (id == o.getId()) {
            return 0;
        }

        return id - o.getId();
    }
}
