/*
 * Turns one base-info JSON response into local Realm data and then reports success or failure to a
 * listener on the main thread. onReceived starts a named worker thread on success.
 * parseAndSaveResponse runs under a static lock: it replays the stored action logs into
 * like/follow sets and last-open dates, then writes lookup tables, media, albums and folders in
 * separate transactions, pruning stale rows only when the response looks complete. It then
 * rebuilds the device-side virtual albums, saves user and job data to shared preferences and, on
 * full success, refreshes search caches and stamps the fetch time; notifyLoad posts the outcome to
 * the main looper.
 */
package com.bridenia.Api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import app.carousel.DispatchingRunnable;
import app.update.AppUtil;
import app.update.MediaSearchIndex;

import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.ActionType;
import com.bridenia.DataModel.ObjectModel.AppLayoutItem;
import com.bridenia.DataModel.ObjectModel.Category;
import com.bridenia.DataModel.ObjectModel.ContentType;
import com.bridenia.DataModel.ObjectModel.MediaType;
import com.bridenia.DataModel.ObjectModel.Occasion;
import com.bridenia.DataModel.ObjectModel.SalesPlanType;
import com.bridenia.DataModel.ObjectModel.Speaker;
import com.bridenia.DataModel.ObjectModel.TargetType;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.AppLayoutItemRO;
import com.bridenia.DataModel.RealmDTO.CategoryRO;
import com.bridenia.DataModel.RealmDTO.ContentTypeRO;
import com.bridenia.DataModel.RealmDTO.FolderRO;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.DataModel.RealmDTO.MediaTypeRO;
import com.bridenia.DataModel.RealmDTO.OccasionRO;
import com.bridenia.DataModel.RealmDTO.SalesPlanTypeRO;
import com.bridenia.DataModel.RealmDTO.SpeakerRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.fragments.AdvancedSearchFragment;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the raw response through onReceived and passes its result to the OnInfoProcessed
 * listener given at construction; an instance holds only the listener, the context and a
 * main-thread handler, so all data state lives in Realm.
 */
public class BaseInfoParser implements ApiService.OnInfoReceived {

    /**
     * Ids at or above this base belong to albums built on the device rather than received; the
     * album pruning step deletes only ids below it, so these blocks survive every sync.
     */
    public static final Integer occasionAlbumsBaseId = 1000000;
    public static final Integer speakerAlbumsBaseId = 2000000;
    public static final Integer categoryAlbumsBaseId = 3000000;
    /**
     * Track-list albums are numbered from this base plus 1, so the first non-empty track list
     * becomes album 4000001.
     */
    public static final Integer userTrackListAlbumsBaseId = 4000000;
    /**
     * The favorites album uses this id itself and the recent-played album uses it plus 1, giving
     * 5000001.
     */
    public static final Integer userFavoriteAlbumsBaseId = 5000000;
    /**
     * Bases are 1000000 apart, so a block running from its base to base + 999999 never reaches the
     * next base.
     */
    public static final Integer virtualAlbumsIdRange = 999999;

    /**
     * Static, so parses from every instance and thread run one at a time and never interleave
     * their transactions on the shared default Realm.
     */
    private static final Object PARSE_LOCK = new Object();

    /**
     * Receives onLoad with the final result; when it is null, notifyLoad returns without posting
     * anything.
     */
    private final ApiService.OnInfoProcessed onInfoProcessed;
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread whichever thread the
     * parse finished on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Used to open the shared preferences file for user credits, jobs and the fetch timestamp.
     */
    private final Context context;

    public BaseInfoParser(ApiService.OnInfoProcessed onInfoProcessed, Context context) {
        this.onInfoProcessed = onInfoProcessed;
        this.context = context;
    }

    /**
     * Invokes the listener on whichever thread calls it; it does no thread switching of its own,
     * unlike notifyLoad, which posts through mainHandler.
     */
    private void notifyOnMainThread(boolean isSuccess) {
        this.onInfoProcessed.onLoad(isSuccess);
    }

    /**
     * Clears layout items, folders and albums in one transaction, so either all three tables are
     * emptied or none are; the caller must not already hold an open transaction on this Realm,
     * because Realm rejects a nested beginTransaction.
     */
    private void RemoveAllBaseTables(Realm realm) {
        realm.beginTransaction();
        realm.where(AppLayoutItemRO.class).findAll().deleteAllFromRealm();
        realm.where(FolderRO.class).findAll().deleteAllFromRealm();
        realm.where(AlbumRO.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * Static entry that runs the whole parse-and-notify path for the given parser on the calling
     * thread; it blocks while another parse holds PARSE_LOCK.
     */
    public static void processReceivedJson(BaseInfoParser parser, JSONObject report) {
        parser.parseAndNotify(report);
    }

    /**
     * Static entry that forwards a result straight to notifyOnMainThread for the given parser.
     */
    public static void deliverLoadResult(BaseInfoParser parser, boolean isSuccess) {
        parser.notifyOnMainThread(isSuccess);
    }

    /**
     * Rebuilds the device-side albums in a single transaction: one per non-empty track list, a
     * favorites album and a recent-played album. allMedia can hold unmanaged objects, so each
     * entry is looked up again by id to work with the stored row. It returns true after commit. On
     * any exception it logs, reports, cancels the open transaction and returns false, leaving the
     * previous virtual albums in place. It must be called with no transaction open.
     */
    private boolean createVirtualAlbums(Realm realm, List<MediaRO> allMedia) {
        HashMap<MediaRO, Date> mediaActionLastOpen = new HashMap<>();
        try {
            realm.beginTransaction();
            AlbumRO library = new AlbumRO(userFavoriteAlbumsBaseId);
            library.setTitle("آثار برگزیده شما");
            library.setDescription("آثاری که مورد علاقه شما هستند");
            library.setLikeByCurrentUser(true);
            AlbumRO recentPlayed = new AlbumRO(userFavoriteAlbumsBaseId + 1);
            recentPlayed.setTitle("\u0622\u062b\u0627\u0631 \u067e\u062e\u0634 \u0634\u062f\u06c0 \u0627\u062e\u06cc\u0631");
            recentPlayed.setDescription("آثاری که انتخاب و دانلود شده است");
            recentPlayed.setLikeByCurrentUser(true);
            // The counter advances only for non-empty lists, so track lists holding 3, 0 and 2
            // items become albums 4000001 and 4000002 with no gap.
            int userTrackNumber = 1;
            realm.where(AlbumRO.class).between("id", userTrackListAlbumsBaseId + 1, userTrackListAlbumsBaseId + virtualAlbumsIdRange).findAll().deleteAllFromRealm();
            RealmResults<TrackListRO> userTrackLists = realm.where(TrackListRO.class).findAll();
            for (TrackListRO trackListRO : userTrackLists) {
                if (trackListRO.getMediaList().size() > 0) {
                    AlbumRO userTrackList = new AlbumRO(userTrackListAlbumsBaseId + userTrackNumber++);
                    userTrackList.setTitle(trackListRO.getTitle());
                    userTrackList.setLikeByCurrentUser(true);
                    // Ids that no longer match a stored media row are skipped, so a track list
                    // whose items were all pruned yields an empty album rather than an error.
                    for (Integer mediaId : trackListRO.getMediaList()) {
                        MediaRO media = realm.where(MediaRO.class).equalTo("id", mediaId).findFirst();
                        MediaRO myMediaCopy = media;
                        if (myMediaCopy != null)
                            userTrackList.addMedia(myMediaCopy);
                    }
                    // Earlier track-list albums were removed above, so each run rebuilds them
                    // instead of duplicating or leaving stale ones.
                    realm.copyToRealmOrUpdate(userTrackList);
                }
            }
            // Only media in allMedia, meaning this response's mediae plus matched oldMediae
            // entries, are considered for favorites and recent play; stored rows the response did
            // not mention are ignored here.
            for (int i = 0; i < allMedia.size(); i++) {
                MediaRO media = realm.where(MediaRO.class).equalTo("id", ((MediaRO)allMedia.get(i)).getId()).findFirst();
                MediaRO myMediaCopy = media;
                if (myMediaCopy != null) {
                    if (myMediaCopy.getLastOpenDateByCurrentUser() != null) {
                        mediaActionLastOpen.put(myMediaCopy, myMediaCopy.getLastOpenDateByCurrentUser());
                    }
                    if (myMediaCopy.isLikeByCurrentUser()) {
                        library.addMedia(myMediaCopy);
                    }
                }
            }
            // The last-open map, keyed by stored media, is passed with 25 to
            // AppUtil.takeTopEntries, and every key it returns is added to the recent-played
            // album.
            Set<Map.Entry<MediaRO, Date>> topTodayPayed = AppUtil.takeTopEntries(mediaActionLastOpen, 25).entrySet();
            for (Map.Entry<MediaRO, Date> mediaEntry : topTodayPayed) {
                recentPlayed.addMedia(mediaEntry.getKey());
            }
            realm.copyToRealmOrUpdate(library);
            realm.copyToRealmOrUpdate(recentPlayed);
            realm.commitTransaction();
            return true;
        } catch (Exception exception) {
            Log.e("BaseInfoParser", "createVirtualAlbums: ", exception);
            AppUtil.reportException(exception);
            try {
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
            } catch (Exception exception2) {}
            return false;
        }
    }

    /**
     * Replays every valid action log to derive the current state: for each target type, a set of
     * ids the user likes or follows, and for media, the date of the latest Download or Open. Like
     * and Follow both add an id, and UnLike and UnFollow both remove it. Because later events are
     * applied last, the final action wins: Like at 10:00 then UnLike at 11:00 leaves the id out,
     * and two Opens keep the later date. All five sets exist even with no logs, which the
     * requireNonNull checks in parseAndSaveResponse rely on.
     */
    private Pair<Map<TargetType, Set<Integer>>, Map<Integer, Date>> getUserActionsData(Realm realm) {
        Map<TargetType, Set<Integer>> userActionsData = new HashMap<>();
        userActionsData.put(TargetType.Media, new HashSet<>());
        userActionsData.put(TargetType.Album, new HashSet<>());
        userActionsData.put(TargetType.Speaker, new HashSet<>());
        userActionsData.put(TargetType.Occasion, new HashSet<>());
        userActionsData.put(TargetType.Category, new HashSet<>());
        Map<Integer, Date> mediaActionLastOpen = new HashMap<>();

        // The ascending eventDate sort makes replay order match event order; without it, the final
        // like state and the last-open date would depend on storage order.
        RealmResults<ActionLogRO> actions = realm.where(ActionLogRO.class).sort("eventDate", Sort.ASCENDING).findAll();
        if (actions != null) {
            for (ActionLogRO action : actions) {
                // Entries failing isValidAction are skipped entirely and affect no set or date.
                if (action.isValidAction()) {
                    ActionLog actionLog = action.getActionLogObject();
                    if (actionLog.getTargetType() == TargetType.Media) {
                        int mediaId = actionLog.getTargetObjId();
                        if (actionLog.getActionType() == ActionType.Like || actionLog.getActionType() == ActionType.Follow) {
                            Objects.requireNonNull(userActionsData.get(TargetType.Media)).add(mediaId);
                        } else if (actionLog.getActionType() == ActionType.UnLike || actionLog.getActionType() == ActionType.UnFollow) {
                            Objects.requireNonNull(userActionsData.get(TargetType.Media)).remove(mediaId);
                        } else if (actionLog.getActionType() == ActionType.Download || actionLog.getActionType() == ActionType.Open) {
                            mediaActionLastOpen.put(mediaId, actionLog.getEventDate());
                        }
                    }
                    if (actionLog.getTargetType() == TargetType.Album) {
                        int albumId = actionLog.getTargetObjId();
                        if (actionLog.getActionType() == ActionType.Like || actionLog.getActionType() == ActionType.Follow) {
                            Objects.requireNonNull(userActionsData.get(TargetType.Album)).add(albumId);
                        } else if (actionLog.getActionType() == ActionType.UnLike || actionLog.getActionType() == ActionType.UnFollow) {
                            Objects.requireNonNull(userActionsData.get(TargetType.Album)).remove(albumId);
                        }
                    }
                    if (actionLog.getTargetType() == TargetType.Occasion) {
                        int occasionId = actionLog.getTargetObjId();
                        if (actionLog.getActionType() == ActionType.Follow || actionLog.getActionType() == ActionType.Like) {
                            Objects.requireNonNull(userActionsData.get(TargetType.Occasion)).add(occasionId);
                        } else if (actionLog.getActionType() == ActionType.UnFollow || actionLog.getActionType() == ActionType.UnLike) {
                            Objects.requireNonNull(userActionsData.get(TargetType.Occasion)).remove(occasionId);
                        }
                    }
                    if (actionLog.getTargetType() == TargetType.Speaker) {
                        int speakerId = actionLog.getTargetObjId();
                        if (actionLog.getActionType() == ActionType.Follow || actionLog.getActionType() == ActionType.Like) {
                            Objects.requireNonNull(userActionsData.get(TargetType.Speaker)).add(speakerId);
                        } else if (actionLog.getActionType() == ActionType.UnFollow || actionLog.getActionType() == ActionType.UnLike) {
                            Objects.requireNonNull(userActionsData.get(TargetType.Speaker)).remove(speakerId);
                        }
                    }
                    if (actionLog.getTargetType() == TargetType.Category) {
                        int categoryId = actionLog.getTargetObjId();
                        if (actionLog.getActionType() == ActionType.Follow || actionLog.getActionType() == ActionType.Like) {
                            Objects.requireNonNull(userActionsData.get(TargetType.Category)).add(categoryId);
                        } else if (actionLog.getActionType() == ActionType.UnFollow || actionLog.getActionType() == ActionType.UnLike) {
                            Objects.requireNonNull(userActionsData.get(TargetType.Category)).remove(categoryId);
                        }
                    }
                }
            }
        }
        return new Pair<>(userActionsData, mediaActionLastOpen);
    }

    /**
     * Parses synchronously on the calling thread and then posts the result, so the listener is
     * notified even when parsing failed, in that case with false.
     */
    private void parseAndNotify(JSONObject jObject) {
        boolean isSuccess = parseAndSaveResponse(jObject);
        notifyLoad(isSuccess);
    }

    /**
     * With no listener there is nothing to tell, so nothing is posted; otherwise a DeferredAction
     * built from this parser and the result is queued on the main looper.
     */
    private void notifyLoad(boolean isSuccess) {
        if (this.onInfoProcessed == null) {
            return;
        }
        mainHandler.post(new DeferredAction(this, isSuccess, 0));
    }

    /**
     * Saves the response in ordered stages. User action state is read first, then one transaction
     * covers lookup tables and layout, one media, one albums and one folders. Each stage commits
     * on its own, so a failure in a later stage cancels only that stage and keeps earlier commits.
     * Media are stored before albums because the albumId step looks media up by id. The method
     * returns true only when the virtual albums and preferences were saved as well.
     */
    private boolean parseAndSaveResponse(JSONObject jObject) {
        synchronized (PARSE_LOCK) {
            boolean result = false;
            // Each call opens its own Realm instance on the current thread and closes it in
            // finally, because a Realm instance is confined to the thread that opened it.
            Realm realm = Realm.getDefaultInstance();
            try {
                // Action logs are read before any transaction opens, so the like and follow flags
                // derived from them can be stamped onto objects about to replace their stored
                // copies.
                Pair<Map<TargetType, Set<Integer>>, Map<Integer, Date>> userActionsData = getUserActionsData(realm);
                Map<TargetType, Set<Integer>> userActionsDataMap = userActionsData.first;
                Map<Integer, Date> userMediaActionLastOpens = userActionsData.second;

                realm.beginTransaction();

                // A missing array is skipped, so a response without mediaTypes or contentTypes
                // keeps the stored rows; entries that are present upsert by primary key, and
                // nothing is deleted from these tables.
                JSONArray mediaTypeArray = jObject.optJSONArray("mediaTypes");
                if (mediaTypeArray != null) {
                    for (int i = 0; i < mediaTypeArray.length(); i++) {
                        JSONObject jsonObject = mediaTypeArray.getJSONObject(i);
                        MediaType mediaType = new MediaType(jsonObject);
                        MediaTypeRO mediaTypeRO = new MediaTypeRO(mediaType);
                        realm.copyToRealmOrUpdate(mediaTypeRO);
                    }
                }

                JSONArray contentTypeArray = jObject.optJSONArray("contentTypes");
                if (contentTypeArray != null) {
                    for (int i = 0; i < contentTypeArray.length(); i++) {
                        JSONObject jsonObject = contentTypeArray.getJSONObject(i);
                        ContentType contentType = new ContentType(jsonObject);
                        ContentTypeRO contentTypeRO = new ContentTypeRO(contentType);
                        realm.copyToRealmOrUpdate(contentTypeRO);
                    }
                }

                // The plans on sale, which SalesPlanListFragment reads, are kept the same way.
                JSONArray salesPlanTypeArray = jObject.optJSONArray("salesPlanTypes");
                if (salesPlanTypeArray != null) {
                    for (int i = 0; i < salesPlanTypeArray.length(); i++) {
                        realm.copyToRealmOrUpdate(new SalesPlanTypeRO(new SalesPlanType(salesPlanTypeArray.getJSONObject(i))));
                    }
                }

                JSONArray categoryArray = jObject.optJSONArray("categories");
                if (categoryArray != null) {
                    for (int i = 0; i < categoryArray.length(); i++) {
                        JSONObject jsonObject = categoryArray.getJSONObject(i);
                        Category category = new Category(jsonObject);
                        CategoryRO categoryRO = new CategoryRO(category);
                        // Order is the 1-based position in the response array, so the third
                        // category gets order 3; occasions, speakers, albums and folders use the
                        // same scheme.
                        categoryRO.setOrder(i + 1);
                        // Follow state comes only from the replayed action logs, never from the
                        // response, and is set only when the id is in the followed set.
                        Objects.requireNonNull(userActionsDataMap.get(TargetType.Category));
                        if (userActionsDataMap.get(TargetType.Category).contains(categoryRO.getId())) {
                            categoryRO.setFollowByCurrentUser(true);
                        }
                        realm.copyToRealmOrUpdate(categoryRO);
                    }
                }

                JSONArray occasionArray = jObject.optJSONArray("occasions");
                if (occasionArray != null) {
                    for (int i = 0; i < occasionArray.length(); i++) {
                        JSONObject jsonObject = occasionArray.getJSONObject(i);
                        Occasion occasion = new Occasion(jsonObject);
                        OccasionRO occasionRO = new OccasionRO(occasion);
                        occasionRO.setOrder(i + 1);
                        Objects.requireNonNull(userActionsDataMap.get(TargetType.Occasion));
                        if (userActionsDataMap.get(TargetType.Occasion).contains(occasionRO.getId())) {
                            occasionRO.setFollowByCurrentUser(true);
                        }
                        realm.copyToRealmOrUpdate(occasionRO);
                    }
                }

                JSONArray speakerArray = jObject.optJSONArray("speakers");
                if (speakerArray != null) {
                    for (int i = 0; i < speakerArray.length(); i++) {
                        JSONObject jsonObject = speakerArray.getJSONObject(i);
                        Speaker speaker = new Speaker(jsonObject);
                        SpeakerRO speakerRO = new SpeakerRO(speaker);
                        speakerRO.setOrder(i + 1);
                        Objects.requireNonNull(userActionsDataMap.get(TargetType.Speaker));
                        if (userActionsDataMap.get(TargetType.Speaker).contains(speakerRO.getId())) {
                            speakerRO.setFollowByCurrentUser(true);
                        }
                        realm.copyToRealmOrUpdate(speakerRO);
                    }
                }

                JSONArray layoutArray = jObject.optJSONArray("appLayoutItems");
                // Layout items are replaced wholesale, but only when the response sends at least
                // one; a missing or empty array leaves the current layout in place.
                if (layoutArray != null && layoutArray.length() > 0) {
                    realm.where(AppLayoutItemRO.class).findAll().deleteAllFromRealm();
                    for (int i = 0; i < layoutArray.length(); i++) {
                        JSONObject jsonObject = layoutArray.getJSONObject(i);
                        AppLayoutItem appLayoutItem = new AppLayoutItem(jsonObject);
                        AppLayoutItemRO appLayoutItemRO = new AppLayoutItemRO(appLayoutItem);
                        realm.copyToRealmOrUpdate(appLayoutItemRO);
                    }
                }

                realm.commitTransaction();

                realm.beginTransaction();

                // Count of stored media before this stage, used as the base of the 90 percent
                // pruning threshold below.
                long currentMediaCount = realm.where(MediaRO.class).count();

                JSONArray mediaArray = jObject.optJSONArray("mediae");
                // An absent mediae array becomes an empty one, so the loop runs zero times and the
                // later mediaArray.length() check still works.
                if (mediaArray == null) mediaArray = new JSONArray();
                List<MediaRO> allMedia = new ArrayList<>();
                for (int i = 0; i < mediaArray.length(); i++) {
                    JSONObject jsonObject = mediaArray.getJSONObject(i);
                    MediaRO media = new MediaRO(jsonObject);
                    Objects.requireNonNull(userActionsDataMap.get(TargetType.Media));
                    if (userActionsDataMap.get(TargetType.Media).contains(media.getId())) {
                        media.setLikeByCurrentUser(true);
                    }
                    // The log date replaces the media's last-open date when that date is null or
                    // is not later than the log date, so equal dates also take the log value.
                    if (userMediaActionLastOpens.containsKey(media.getId()) && (media.getLastOpenDateByCurrentUser() == null || !(media.getLastOpenDateByCurrentUser().compareTo(userMediaActionLastOpens.get(media.getId())) > 0))) {
                        media.setLastOpenDateByCurrentUser(userMediaActionLastOpens.get(media.getId()));
                    }
                    // The object passed to copyToRealmOrUpdate stays unmanaged, so allMedia keeps
                    // this detached copy; createVirtualAlbums re-reads rows by id for that reason.
                    realm.copyToRealmOrUpdate(media);
                    allMedia.add(media);
                }


                // oldMediae entries carry only counters for media already stored, and entries
                // without mId, or whose id has no stored row, are skipped. Missing fields default
                // to free (FR 1) and to zero for state, play, download and favorite counts.
                JSONArray oldMediaArray = jObject.optJSONArray("oldMediae");
                if (oldMediaArray != null) {
                    for (int i = 0; i < oldMediaArray.length(); i++) {
                        JSONObject jsonObject = oldMediaArray.getJSONObject(i);
                        if (jsonObject != null && jsonObject.has("mId")) {
                            int mId = jsonObject.getInt("mId");
                            int isFree = jsonObject.has("FR") ? jsonObject.getInt("FR") : 1;
                            int openState = jsonObject.has("ST") ? jsonObject.getInt("ST") : 0;
                            int playCount = jsonObject.has("PC") ? jsonObject.getInt("PC") : 0;
                            int downloadCount = jsonObject.has("DC") ? jsonObject.getInt("DC") : 0;
                            int likeCount = jsonObject.has("FC") ? jsonObject.getInt("FC") : 0;

                            MediaRO media = realm.where(MediaRO.class).equalTo("id", mId).findFirst();
                            if (media != null) {
                                Objects.requireNonNull(userActionsDataMap.get(TargetType.Media));
                                if (userActionsDataMap.get(TargetType.Media).contains(media.getId())) {
                                    media.setLikeByCurrentUser(true);
                                }
                                if (userMediaActionLastOpens.containsKey(media.getId()) && (media.getLastOpenDateByCurrentUser() == null || !(media.getLastOpenDateByCurrentUser().compareTo(userMediaActionLastOpens.get(media.getId())) > 0))) {
                                    media.setLastOpenDateByCurrentUser(userMediaActionLastOpens.get(media.getId()));
                                }
                                // Open state only ever rises here: a stored state of 2 with ST 1
                                // stays 2.
                                if (openState > media.getOpenState()) {
                                    media.setOpenState(openState);
                                }
                                media.setIsFree(isFree != 0);
                                media.setPlayCount(playCount);
                                media.setDownloadCount(downloadCount);
                                media.setFavoriteCount(likeCount);
                                // media here is already a stored row, edited inside the open
                                // transaction; it is added to allMedia so it counts as present for
                                // pruning and virtual albums.
                                realm.copyToRealmOrUpdate(media);
                                allMedia.add(media);
                            }
                        }
                    }
                }

                // Media absent from this response are deleted only when the response looks
                // complete. With 200 stored rows, at least max(1, (long)(200 * 0.9)) = 180 must
                // arrive. With 0 stored, any non-empty response qualifies. An empty or much
                // shorter response therefore never wipes the library.
                if (!allMedia.isEmpty() && (currentMediaCount == 0 || allMedia.size() >= Math.max(1, (long) (currentMediaCount * 0.9)))) {
                    Integer[] mediaIds = new Integer[allMedia.size()];
                    for (int i = 0; i < allMedia.size(); i++)
                        mediaIds[i] = allMedia.get(i).getId();
                    realm.where(MediaRO.class).beginGroup().not().in("id", mediaIds).endGroup().findAll().deleteAllFromRealm();
                }

                realm.commitTransaction();

                realm.beginTransaction();

                Map<Integer, Integer> mediaAlbumIds = new HashMap<>();
                Set<Integer> albumIdsSet = new HashSet<>();

                JSONArray albumArray = jObject.optJSONArray("albums");
                long currentAlbumCount = realm.where(AlbumRO.class).lessThan("id", occasionAlbumsBaseId).count();
                if (albumArray != null && albumArray.length() > 0) {
                    for (int i = 0; i < albumArray.length(); i++) {
                        JSONObject jsonObject = albumArray.getJSONObject(i);
                        AlbumRO album = new AlbumRO(jsonObject);
                        album.setOrder(i + 1);
                        Objects.requireNonNull(userActionsDataMap.get(TargetType.Album));
                        if (userActionsDataMap.get(TargetType.Album).contains(album.getId())) {
                            album.setLikeByCurrentUser(true);
                        }
                        // An album sent without media is treated as a reference to an album
                        // already stored. Its order and like flag are overwritten, while title,
                        // description and image are copied only when provided, and the title only
                        // when it is non-empty. When no stored album has that id, the entry is
                        // dropped.
                        if (album.getMediaList() == null || album.getMediaList().size() == 0) {
                            AlbumRO myMediaCopy = realm.where(AlbumRO.class).equalTo("id", album.getId()).findFirst();
                            if (myMediaCopy != null) {
                                albumIdsSet.add(myMediaCopy.getId());
                                myMediaCopy.setOrder(i + 1);
                                myMediaCopy.setLikeByCurrentUser(album.isLikeByCurrentUser());
                                if (album.getTitle() != null && !album.getTitle().isEmpty()) {
                                    myMediaCopy.setTitle(album.getTitle());
                                }
                                if (album.getDescription() != null) {
                                    myMediaCopy.setDescription(album.getDescription());
                                }
                                if (album.getImageUrl() != null) {
                                    myMediaCopy.setImageUrl(album.getImageUrl());
                                }
                            }
                            continue;
                        }
                        albumIdsSet.add(album.getId());

                        // a media listed in more than one album gets -1 and keeps its album id
                        for (MediaRO media : album.getMediaList()) {
                            if (mediaAlbumIds.containsKey(media.getId()))
                                mediaAlbumIds.put(media.getId(), -1);
                            else mediaAlbumIds.put(media.getId(), album.getId());
                        }
                        realm.copyToRealmOrUpdate(album);
                    }

                    // Only media listed in exactly one album of this response get their albumId
                    // set, and media with no stored row are skipped; for example, media 7 listed
                    // in albums 10 and 12 maps to -1 and is passed over.
                    for (Map.Entry<Integer, Integer> entry : mediaAlbumIds.entrySet()) {
                        if (entry.getValue() < 0) continue;
                        MediaRO media = realm.where(MediaRO.class).equalTo("id", entry.getKey()).findFirst();
                        MediaRO myMediaCopy = media;
                        if (myMediaCopy != null) {
                            myMediaCopy.setAlbumId(entry.getValue());
                            realm.copyToRealmOrUpdate(myMediaCopy);
                        }
                    }

                    // Uses the same completeness rule as media, counted over albums kept from this
                    // response, so 50 stored albums need at least 45 kept ids. The lessThan on
                    // occasionAlbumsBaseId limits deletion to ids below 1000000, so virtual albums
                    // survive.
                    if (!albumIdsSet.isEmpty() && (currentAlbumCount == 0 || albumIdsSet.size() >= Math.max(1, (long) (currentAlbumCount * 0.9)))) {
                        Integer[] idsArrays = albumIdsSet.toArray(new Integer[0]);
                        realm.where(AlbumRO.class).beginGroup().not().in("id", idsArrays).endGroup().
                                lessThan("id", occasionAlbumsBaseId).findAll().deleteAllFromRealm();
                    }
                }
                realm.commitTransaction();

                realm.beginTransaction();

                Map<Integer, Integer> albumFolderId = new HashMap<>();
                Set<Integer> folderIdsSet = new HashSet<>();

                // Folders follow the album stage. An empty album list only updates the order of a
                // stored folder, a non-empty list upserts the folder, and stale folders are
                // deleted under the same 90 percent rule.
                JSONArray folderArray = jObject.optJSONArray("folders");
                long currentFolderCount = realm.where(FolderRO.class).count();
                if (folderArray != null && folderArray.length() > 0) {
                    for (int i = 0; i < folderArray.length(); i++) {
                        JSONObject jsonObject = folderArray.getJSONObject(i);
                        FolderRO folder = new FolderRO(jsonObject);
                        folder.setOrder(i + 1);
                        if (folder.getAlbumList() == null || folder.getAlbumList().size() == 0) {
                            FolderRO myMediaCopy = realm.where(FolderRO.class).equalTo("id", folder.getId()).findFirst();
                            if (myMediaCopy != null) {
                                folderIdsSet.add(myMediaCopy.getId());
                                myMediaCopy.setOrder(i + 1);
                            }
                            continue;
                        }
                        folderIdsSet.add(folder.getId());
                        for (AlbumRO album : folder.getAlbumList()) {
                            if (albumFolderId.containsKey(album.getId()))
                                albumFolderId.put(album.getId(), -1);
                            else albumFolderId.put(album.getId(), folder.getId());
                        }
                        realm.copyToRealmOrUpdate(folder);
                    }

                    if (!folderIdsSet.isEmpty() && (currentFolderCount == 0 || folderIdsSet.size() >= Math.max(1, (long) (currentFolderCount * 0.9)))) {
                        Integer[] idsArrays = folderIdsSet.toArray(new Integer[0]);
                        realm.where(FolderRO.class).beginGroup().not().in("id", idsArrays).endGroup().findAll().deleteAllFromRealm();
                    }
                }
                realm.commitTransaction();


                // The search index is created once into the static MainActivity.searchEngine. On
                // later parses the DispatchingRunnable is queued again only when mediae was
                // non-empty, so a response with only oldMediae does not queue it.
                if (MainActivity.searchEngine == null) {
                    MainActivity.searchEngine = new MediaSearchIndex();
                    AsyncTask.execute(new DispatchingRunnable(MainActivity.searchEngine, 19));
                } else if (mediaArray.length() > 0) {
                    AsyncTask.execute(new DispatchingRunnable(MainActivity.searchEngine, 19));
                }

                // Runs after the folder transaction commits, so its own beginTransaction does not
                // nest; a false return makes the whole parse report failure.
                result = createVirtualAlbums(realm, allMedia);
                JSONObject userJsonObject = null;
                // org.json returns the text "null" for a JSON null value, so in that case
                // userJsonObject stays null and no user credits are saved.
                if (jObject.has("clientUser") && !jObject.getString("clientUser").equals("null"))
                    userJsonObject = jObject.getJSONObject("clientUser");
                JSONArray jobsArray = jObject.optJSONArray("jobs");
                if (jobsArray == null) jobsArray = new JSONArray();
                if (!saveBaseInfoToSharedPreferences(userJsonObject, jobsArray)) {
                    result = false;
                }
                // Cache refresh and the fetch timestamp happen only on full success, so a failed
                // parse never marks base info as freshly fetched; the timestamp is in milliseconds
                // since the epoch.
                if (result) {
                    AdvancedSearchFragment.invalidateFilterCache();
                    AdvancedSearchFragment.fetchDataAsync();
                    SharedPreferences preferencePro = context.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
                    preferencePro.edit().putLong("lastDateOfFetchingBaseInfo", new Date().getTime()).apply();
                }
            } catch (Exception ex) {
                Log.e("BaseInfoParser", "onReceived: " + jObject.toString(), ex);
                AppUtil.reportException(ex);
                try {
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                } catch (Exception ignored) {}
            } finally {
                realm.close();
            }
            return result;
        }

    }

    /**
     * Saves user credits only when a user object is given, so with no user object the result is
     * true; the jobs array is then stored as a string. apply writes asynchronously, so a true
     * return does not mean the data reached disk. Any exception is logged with both inputs and
     * reported, and the method returns false.
     */
    private boolean saveBaseInfoToSharedPreferences(JSONObject userJsonObject, JSONArray jobsArray) {
        try {
            SharedPreferences preferencePro = context.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor proEditor = preferencePro.edit();
            boolean result = userJsonObject == null || UserClient.saveUserCredits(context, userJsonObject);
            proEditor.putString("jobs", jobsArray.toString());
            proEditor.apply();
            return result;
        } catch (Exception ex) {
            Log.e("BaseInfoParser", "saveBaseInfoToSharedPreferences: " + (userJsonObject != null ? userJsonObject.toString() : "") + "\n" + jobsArray.toString(), ex);
            AppUtil.reportException(ex);
            return false;
        }
    }

    /**
     * Called with the fetch outcome. A failed fetch is reported as false at once without touching
     * Realm, while a successful one is handed to processReceivedJson on a new thread named
     * BaseInfoParser.
     */
    @Override
    public void onReceived(boolean isSuccess, JSONObject jObject) {
        if (!isSuccess) {
            notifyLoad(false);
            return;
        }
        final Runnable processTask = () -> processReceivedJson(this, jObject);
        new Thread(processTask, "BaseInfoParser").start();
    }
}
