/*
 * Stores media records in Realm and applies the user's actions to them. Each static helper opens
 * the default Realm, finds a MediaRO by its primary key id and changes it inside a transaction.
 * like and open also queue an ActionLog through ActionLogRO, and like updates the caller's Media
 * as well. The JSON constructor builds a fresh row from a server record, but first copies per-user
 * state from any stored row with the same id, so re-parsing keeps that state. getMediaObject turns
 * a row into a plain Media, and relinkMissingRelations fills in related rows whose ids were known
 * before those rows existed.
 */
package com.bridenia.DataModel.RealmDTO;

import android.util.Log;

import app.update.AppUtil;
import app.update.DigitNormalizer;

import com.google.gson.Gson;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.ActionType;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.TargetType;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every lookup in this class matches on the id field, which is the primary key, so findFirst
 * yields at most one row.
 */
public class MediaRO extends RealmObject {

    public int getId() {
        return id;
    }

    /**
     * Gives -1 both when no row has this id and when the query throws. Rows built by the JSON
     * constructor also hold -1 until setAlbumId is called on them.
     */
    public static int GetAlbumIdByMediaId(final int mediaId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            MediaRO mediaRO = realm.where(MediaRO.class)
                    .equalTo("id", mediaId)
                    .findFirst();
            return mediaRO == null ? -1 : mediaRO.getAlbumId();
        } catch (Exception ex) {
            Log.e(MediaRO.class.getSimpleName(), "GetAlbumIdByMediaId: ", ex);
            AppUtil.reportException(ex);
        }
        return -1;
    }

    /**
     * Changes only the stored row and leaves the passed Media untouched. If no row exists for the
     * id, nothing happens.
     */
    public static void download(Media media) {
        if (media == null)
            return;

        try (Realm realm = Realm.getDefaultInstance()) {
            MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", media.getId()).findFirst();
            if (mediaRO != null) {
                realm.beginTransaction();

                // open state 0 = not opened yet, 1 = downloaded
                if (mediaRO.getOpenState() == 0)
                    mediaRO.setOpenState(1);
                mediaRO.setLastOpenDateByCurrentUser(new Date());

                realm.commitTransaction();
            }
        } catch (Exception ex) {
            // The whole Media is serialized with Gson so the log entry shows the record that
            // failed.
            Log.e(MediaRO.class.getSimpleName(), "download: " + new Gson().toJson(media), ex);
            AppUtil.reportException(ex);
        }
    }

    /**
     * getMediaObject runs while the Realm is still open, because it reads fields of the managed
     * row. The Realm closes when the try block ends.
     */
    public static Media getMedia(int mediaId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", mediaId).findFirst();
            if (mediaRO != null) {
                return mediaRO.getMediaObject();
            }
        } catch (Exception e) {
            Log.e(MediaRO.class.getSimpleName(), "getMedia: " + mediaId, e);
            AppUtil.reportException(e);
        }
        return null;
    }

    /**
     * Toggles the like and returns the new state: true after liking, false after unliking. It
     * returns null when media is null, when no row exists, or when any step throws. The branch is
     * chosen by the caller's Media flag, not by the stored row's flag.
     */
    public static Boolean like(Media media) {
        if (media == null)
            return null;

        try (Realm realm = Realm.getDefaultInstance()) {
            MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", media.getId()).findFirst();
            if (mediaRO != null) {
                // If the favorites album with id BaseInfoParser.userFavoriteAlbumsBaseId is not
                // stored, only the flag and the counter change.
                AlbumRO favoritesAlbum = realm.where(AlbumRO.class).equalTo("id", BaseInfoParser.userFavoriteAlbumsBaseId).findFirst();
                if (media.isLikeByCurrentUser()) {
                    // The log entry and the in-memory Media changes happen before the transaction
                    // begins, so they are not part of the Realm write.
                    ActionLogRO.AddLogToDB(new ActionLog(TargetType.Media, ActionType.UnLike, null, media.getId()));
                    media.setLikeByCurrentUser(false);
                    media.setFavoriteCount(media.getFavoriteCount() - 1);

                    realm.beginTransaction();
                    if (favoritesAlbum != null)
                        favoritesAlbum.removeMedia(mediaRO.getId());
                    mediaRO.setLikeByCurrentUser(false);
                    // setFavoriteCount ignores negative values, so a stored count of 0 stays 0
                    // here instead of becoming -1.
                    mediaRO.setFavoriteCount(mediaRO.getFavoriteCount() - 1);
                    realm.commitTransaction();

                    return false;
                } else {
                    ActionLogRO.AddLogToDB(new ActionLog(TargetType.Media, ActionType.Like, null, media.getId()));
                    media.setLikeByCurrentUser(true);
                    media.setFavoriteCount(media.getFavoriteCount() + 1);

                    realm.beginTransaction();
                    if (favoritesAlbum != null)
                        favoritesAlbum.addMedia(mediaRO);
                    mediaRO.setLikeByCurrentUser(true);
                    // Example: a stored favoriteCount of 5 becomes 6 here, and the caller's Media
                    // moves from 5 to 6 in the same call.
                    mediaRO.setFavoriteCount(mediaRO.getFavoriteCount() + 1);
                    realm.commitTransaction();

                    return true;
                }
            }
        } catch (Exception ex) {
            Log.e(MediaRO.class.getSimpleName(), "like: " + new Gson().toJson(media), ex);
            AppUtil.reportException(ex);
        }
        return null;
    }

    /**
     * Always sets openState to 2 and stamps the current date. The Open log entry and the play
     * count increment happen only when increasePlayCount is true, so a playCount of 7 becomes 8
     * only in that case.
     */
    public static void open(Media media, boolean increasePlayCount) {
        if (media == null)
            return;

        try (Realm realm = Realm.getDefaultInstance()) {
            MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", media.getId()).findFirst();
            if (mediaRO != null) {
                if (increasePlayCount)
                    ActionLogRO.AddLogToDB(new ActionLog(TargetType.Media, ActionType.Open, null, media.getId()));

                realm.beginTransaction();
                // open state 2 = opened
                mediaRO.setOpenState(2);
                mediaRO.setLastOpenDateByCurrentUser(new Date());
                if (increasePlayCount)
                    mediaRO.setPlayCount(mediaRO.getPlayCount() + 1);
                realm.commitTransaction();
            }
        } catch (Exception ex) {
            Log.e(MediaRO.class.getSimpleName(), "open: " + new Gson().toJson(media), ex);
            AppUtil.reportException(ex);
        }
    }

    /**
     * The fields are persisted by Realm. The plain ids (speakerId, categoryId, occasionId) are
     * stored next to their relation links so that a missing link can be resolved later.
     */
    private Date date;
    private String location;
    private Date lastOpenDateByCurrentUser;
    private boolean likeByCurrentUser;
    private boolean isFree;
    /**
     * lastPlayingPosition, likeByCurrentUser and lastOpenDateByCurrentUser hold per-user state.
     * The JSON constructor copies these from the stored row rather than reading them from the
     * server record.
     */
    private int lastPlayingPosition;
    private Date publishDate;
    @PrimaryKey
    private int id;
    private String title;
    private String imageUrl;
    private String summary;
    private String trackLength;
    private String mediaSize;
    private int playCount;
    private int favoriteCount;
    private int downloadCount;
    private int speakerId;
    private SpeakerRO speakerRO;
    private int categoryId;
    private CategoryRO categoryRO;
    private ContentTypeRO contentTypeRO;
    private MediaTypeRO mediaTypeRO;
    private int occasionId;
    private OccasionRO occasionRO;
    /**
     * Assigned only when the JSON carries TagLabels. getMediaObject iterates this list.
     */
    private RealmList<String> tags;
    private String notification;
    /**
     * The JSON constructor sets this to -1, and it is never copied from an older row.
     */
    private int albumId;
    /**
     * Values used by this class: 0 not opened yet, 1 downloaded, 2 opened.
     */
    private int openState;

    /**
     * Realm needs a public no-argument constructor to create and load instances.
     */
    public MediaRO() {
    }

    /**
     * Builds the row in three phases. Phase one reads the id and the server open state. Phase two
     * merges state from the stored row with that id. Phase three reads the remaining JSON fields.
     * A JSON error in phase one returns at once and leaves every field at its default, including
     * id 0.
     */
    public MediaRO(JSONObject jObj) {
        try {
            if (jObj.has("MediaId")) this.id = jObj.getInt("MediaId");
            if (jObj.has("OpenState")) {
                this.setOpenState(jObj.getInt("OpenState"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtil.reportException(e);
            return;
        }

        try (Realm realm = Realm.getDefaultInstance()) {
            // The stored row can only be found after MediaId has been read, which is why phase one
            // comes first.
            MediaRO oldMediaRO = realm.where(MediaRO.class).equalTo("id", this.getId()).findFirst();
            if (oldMediaRO != null) {
                this.setLastPlayingPosition(oldMediaRO.getLastPlayingPosition());
                this.setLikeByCurrentUser(oldMediaRO.isLikeByCurrentUser());
                this.setLastOpenDateByCurrentUser(oldMediaRO.getLastOpenDateByCurrentUser());

                // Old ids are copied only when they are positive. Phase three overwrites them when
                // the JSON has the matching key, so a stored id survives only when the server
                // leaves that key out.
                if (oldMediaRO.getSpeakerId() > 0)
                    this.speakerId = oldMediaRO.getSpeakerId();
                if (oldMediaRO.getCategoryId() > 0)
                    this.categoryId = oldMediaRO.getCategoryId();
                if (oldMediaRO.getOccasionId() > 0)
                    this.occasionId = oldMediaRO.getOccasionId();

                // Keeps the higher of the two states. Stored 2 with server 1 gives 2, and stored 0
                // with server 1 gives 1.
                if (oldMediaRO.getOpenState() > this.getOpenState())
                    this.setOpenState(oldMediaRO.getOpenState());
            }
        } catch (Exception ex) {
            Log.e(MediaRO.class.getSimpleName(), "Constructor: ", ex);
            AppUtil.reportException(ex);
        }

        try {
            this.setAlbumId(-1);
            if (jObj.has("Title")) this.title = DigitNormalizer.normalize(jObj.getString("Title"));
            if (jObj.has("ImageUrl")) this.imageUrl = jObj.getString("ImageUrl");
            if (jObj.has("Location")) this.location = jObj.getString("Location");
            if (jObj.has("Notification"))
                this.notification = jObj.getString("Notification");
            if (jObj.has("Summary")) this.summary = jObj.getString("Summary");
            // The two date fields use different patterns: MediaDate has no fractional seconds,
            // while PublishDate has seven fractional digits.
            if (jObj.has("MediaDate"))
                this.date = AppUtil.parseDate(jObj.getString("MediaDate"), "yyyy-MM-dd'T'HH:mm:ssZ");
            if (jObj.has("PublishDate"))
                this.publishDate = AppUtil.parseDate(jObj.getString("PublishDate"), "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ");
            if (jObj.has("GetMediaLength"))
                this.trackLength = jObj.getString("GetMediaLength");
            if (jObj.has("GetMediaSizeStr"))
                this.mediaSize = jObj.getString("GetMediaSizeStr");
            if (jObj.has("IsFree")) this.setIsFree(jObj.getBoolean("IsFree"));
            if (jObj.has("PlayCount")) this.setPlayCount(jObj.getInt("PlayCount"));
            if (jObj.has("DownloadCount"))
                this.setDownloadCount(jObj.getInt("DownloadCount"));
            // Assigned directly rather than through setFavoriteCount, so the non-negative check
            // does not apply to server values.
            if (jObj.has("FavoriteCount"))
                this.favoriteCount = jObj.getInt("FavoriteCount");

            //TagLabels
            if (jObj.has("TagLabels")) {
                JSONArray jArr = jObj.getJSONArray("TagLabels");
                // A new list replaces any tags from before, and it holds the labels in the order
                // the JSON array gives them.
                tags = new RealmList<>();
                for (int i = 0; i < jArr.length(); i++) {
                    tags.add(jArr.getString(i));
                }
            }

            //IDs
            try (Realm realm = Realm.getDefaultInstance()) {
                // Each findFirst returns null when the referenced row is not stored yet. Speaker,
                // occasion and category keep their id so relinkMissingRelations can link them
                // later. Media type and content type keep no id, so they cannot be relinked.
                if (jObj.has("MediaTypeId")) {
                    int mediaTypeId = jObj.getInt("MediaTypeId");
                    this.mediaTypeRO = realm.where(MediaTypeRO.class).equalTo("id", mediaTypeId).findFirst();
                }
                if (jObj.has("ContentTypeId")) {
                    int contentTypeId = jObj.getInt("ContentTypeId");
                    this.contentTypeRO = realm.where(ContentTypeRO.class).equalTo("id", contentTypeId).findFirst();
                }
                if (jObj.has("SpeakerId")) {
                    this.speakerId = jObj.getInt("SpeakerId");
                    this.speakerRO = realm.where(SpeakerRO.class).equalTo("id", this.getSpeakerId()).findFirst();
                }
                if (jObj.has("OccasionId")) {
                    this.occasionId = jObj.getInt("OccasionId");
                    this.occasionRO = realm.where(OccasionRO.class).equalTo("id", this.getOccasionId()).findFirst();
                }
                if (jObj.has("CategoryId")) {
                    this.categoryId = jObj.getInt("CategoryId");
                    this.categoryRO = realm.where(CategoryRO.class).equalTo("id", this.getCategoryId()).findFirst();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtil.reportException(e);
        }
    }

    public int getAlbumId() {
        return albumId;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public Date getDate() {
        return date;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(int favoriteCount) {
        // Negative values are ignored, so the previous count stays.
        if (favoriteCount >= 0)
            this.favoriteCount = favoriteCount;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean getIsFree() {
        return isFree;
    }

    public void setIsFree(boolean isFree) {
        this.isFree = isFree;
    }

    public Date getLastOpenDateByCurrentUser() {
        return lastOpenDateByCurrentUser;
    }

    public void setLastOpenDateByCurrentUser(Date lastOpenDateByCurrentUser) {
        this.lastOpenDateByCurrentUser = lastOpenDateByCurrentUser;
    }

    public int getLastPlayingPosition() {
        return lastPlayingPosition;
    }

    public void setLastPlayingPosition(int lastPlayingPosition) {
        this.lastPlayingPosition = lastPlayingPosition;
    }

    public boolean isLikeByCurrentUser() {
        return likeByCurrentUser;
    }

    public void setLikeByCurrentUser(boolean likeByCurrentUser) {
        this.likeByCurrentUser = likeByCurrentUser;
    }

    public String getLocation() {
        return location;
    }

    public String getMediaSize() {
        return mediaSize;
    }

    public String getNotification() {
        return notification;
    }

    public int getOpenState() {
        return openState;
    }

    public void setOpenState(int openState) {
        this.openState = openState;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public int getSpeakerId() {
        return speakerId;
    }

    public String getSummary() {
        return summary;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getTimeLen() {
        return trackLength;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Copies every field except albumId into a new Media. Category, content type, occasion and
     * speaker are set explicitly to null when their link is missing. Media type is set only when
     * present, otherwise Media keeps its own default.
     */
    public Media getMediaObject() {
        Media media = new Media();
        media.setId(this.getId());
        media.setCategory(this.getCategoryRO() == null ? null : this.getCategoryRO().getCategoryObject());
        media.setContentType(this.getContentTypeRO() == null ? null : this.getContentTypeRO().getContentTypeObject());
        media.setDate(this.getDate());
        media.setPublishDate(this.getPublishDate());
        media.setDownloadCount(this.getDownloadCount());
        media.setFavoriteCount(this.getFavoriteCount());
        media.setImageUrl(this.getImageUrl());
        media.setLocation(this.getLocation());
        media.setMediaSize(this.getMediaSize());
        if (this.getMediaTypeRO() != null)
            media.setMediaType(this.getMediaTypeRO().getMediaTypeObject());
        media.setNotification(this.getNotification());
        media.setOccasion(this.getOccasionRO() == null ? null : this.getOccasionRO().getOccasionObject());
        media.setPlayCount(this.getPlayCount());
        media.setSpeaker(this.getSpeakerRO() == null ? null : this.getSpeakerRO().getSpeakerObject());
        media.setSummary(this.getSummary());
        media.setTitle(this.getTitle());
        media.setTrackLength(this.getTimeLen());
        media.setIsFree(this.getIsFree());
        media.setOpenState(this.getOpenState());
        media.setLikeByCurrentUser(this.isLikeByCurrentUser());
        media.setLastOpenDateByCurrentUser(this.getLastOpenDateByCurrentUser());
        media.setLastPlayingPosition(this.getLastPlayingPosition());
        // The tags are copied into a plain ArrayList, so the returned Media does not hold the
        // RealmList.
        ArrayList<String> tmpTags = new ArrayList<>();
        if (this.getTags() != null) {
            for (String tag : this.getTags()) {
                tmpTags.add(tag);
            }
        }
        media.setTags(tmpTags);

        return media;
    }

    public MediaTypeRO getMediaTypeRO() {
        return mediaTypeRO;
    }

    public ContentTypeRO getContentTypeRO() {
        return contentTypeRO;
    }

    public SpeakerRO getSpeakerRO() {
        return speakerRO;
    }

    public CategoryRO getCategoryRO() {
        return categoryRO;
    }

    public int getOccasionId() {
        return occasionId;
    }

    public OccasionRO getOccasionRO() {
        return occasionRO;
    }

    /**
     * Only for speaker, category and occasion: each is looked up when its link is null and its id
     * is positive. It returns true if at least one link was set. Example: speakerId 12 with no
     * link, where SpeakerRO 12 now exists, is linked and the method returns true, while a
     * categoryId of 0 is skipped. On a managed row these assignments are Realm writes, so the
     * caller must already be inside a transaction.
     */
    public boolean relinkMissingRelations(Realm realm) {
        boolean isLinked = false;
        if (this.getSpeakerRO() == null && this.getSpeakerId() > 0) {
            SpeakerRO speakerRO = realm.where(SpeakerRO.class)
                    .equalTo("id", this.getSpeakerId())
                    .findFirst();
            if (speakerRO != null) {
                this.speakerRO = speakerRO;
                isLinked = true;
            }
        }
        if (this.getCategoryRO() == null && this.getCategoryId() > 0) {
            CategoryRO categoryRO = realm.where(CategoryRO.class)
                    .equalTo("id", this.getCategoryId())
                    .findFirst();
            if (categoryRO != null) {
                this.categoryRO = categoryRO;
                isLinked = true;
            }
        }
        if (this.getOccasionRO() == null && this.getOccasionId() > 0) {
            OccasionRO occasionRO = realm.where(OccasionRO.class)
                    .equalTo("id", this.getOccasionId())
                    .findFirst();
            if (occasionRO != null) {
                this.occasionRO = occasionRO;
                isLinked = true;
            }
        }
        return isLinked;
    }
}
