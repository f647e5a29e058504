/*
 * Keeps the player's speaker, occasion and category labels in step with local Realm data, and
 * retries while the current media still lacks those relations. Each cycle reloads the media and
 * album from Realm, rebinds the underlined labels with their navigation listeners, then asks
 * needsRefresh whether another delayed cycle is due. The scheduler and the base-info callback
 * share attempts and baseInfoRequested: retries stop after MAX_ATTEMPTS, and a network base-info
 * fetch is issued at most once per series unless it fails. cancel and reset drop pending
 * callbacks, and isAlive guards any callback that runs after the host is finishing or destroyed.
 */
package com.bridenia.View.player;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.Category;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.Occasion;
import com.bridenia.DataModel.ObjectModel.Speaker;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.CategoryRO;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.DataModel.RealmDTO.OccasionRO;
import com.bridenia.DataModel.RealmDTO.SpeakerRO;
import com.bridenia.R;

import app.update.AppUtil;
import app.update.MediaUtil;

import io.realm.Realm;

final class PlayerMetadataBinder {
    private static final String TAG = "PlayerMetadataBinder";

    /**
     * Bound to the main looper, so delayed rebinds run on the UI thread where the label views are
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerBase host;
    /**
     * Number of delayed cycles posted in the current series; it drives the backoff delay and the
     * MAX_ATTEMPTS cut-off.
     */
    private int attempts;
    /**
     * Set once a base-info fetch has been started, so later attempts in the same series do not
     * start another.
     */
    private boolean baseInfoRequested;

    public PlayerMetadataBinder(PlayerBase host) {
        this.host = host;
    }

    /**
     * With the backoff below, 40 attempts wait 400 + 800 + 1600 + 37 × 2000 = 76,800 ms in total
     * before retries stop.
     */
    private static final int MAX_ATTEMPTS = 40;

    // Exponential backoff starting at 400 ms, doubling per attempt, capped at 2 s.
    private long backoffDelayMs() {
        // attempts has already been incremented when this runs, so attempts 1, 2 and 3 give 400,
        // 800 and 1600 ms, and attempts 4 gives 3200, which is capped to 2000; clamping step at 5
        // keeps the shift small, and attempts 0 also yields 400.
        int step = Math.min(attempts, 5);
        int power = Math.max(0, step - 1);
        long base = 400L * (1L << power);
        return Math.min(base, 2000L);
    }

    /**
     * Makes a label, and its arrow icon when iconId is non-zero, open the folder activity for id;
     * with focusEnabled, gaining focus also navigates, so moving focus onto the label is enough.
     */
    private void bindNavigation(TextView view,
                                int iconId,
                                boolean enabled,
                                int id,
                                boolean focusEnabled) {
        ImageView icon = iconId != 0 ? host.findViewById(iconId) : null;
        // A missing entity leaves the label and its icon inert; the focus listener is cleared
        // only for labels that set one.
        if (!enabled) {
            view.setOnClickListener(null);
            if (icon != null) {
                icon.setOnClickListener(null);
            }
            if (focusEnabled) {
                view.setOnFocusChangeListener(null);
            }
            return;
        }

        View.OnClickListener gotoFolder =
                v -> MediaUtil.gotoFolderActivity(host, id, true);

        view.setOnClickListener(gotoFolder);

        if (icon != null) {
            icon.setOnClickListener(gotoFolder);
        }

        if (focusEnabled) {
            view.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    MediaUtil.gotoFolderActivity(host, id, true);
                }
            });
        }
    }

    /**
     * Delayed callbacks can outlive the activity, so each checks that the host is still running
     * and still has media.
     */
    private boolean isAlive() {
        return !host.isFinishing() && !host.isDestroyed() && host.media != null;
    }

    /**
     * Callback for the base-info fetch: success starts a fresh retry budget and keeps the fetch
     * flag set, while failure keeps the attempt count but clears the flag so a later attempt may
     * fetch again.
     */
    void applyResetAndRebind(boolean resetAttempts) {
        if (!isAlive()) return;

        if (resetAttempts) {
            attempts = 0;
        } else {
            baseInfoRequested = false;
        }

        handler.removeCallbacksAndMessages(null);
        rebindAndReschedule();
    }

    void rebindIfAliveNow() {
        if (!isAlive()) return;
        rebindAndReschedule();
    }

    /**
     * True while speaker or category is missing, or when the occasion is unset but the stored
     * MediaRO references an occasion id above 0; a missing row or any Realm error counts as
     * nothing to wait for.
     */
    private boolean needsRefresh() {
        Media media = host.media;
        if (media == null) {
            return false;
        }

        Speaker speaker = media.getSpeaker();
        Category category = media.getCategory();
        Occasion occasion = media.getOccasion();

        if (speaker == null || category == null) {
            return true;
        }

        if (occasion != null) {
            return false;
        }

        try (Realm realm = Realm.getDefaultInstance()) {
            MediaRO mediaRO = realm.where(MediaRO.class)
                    .equalTo("id", media.getId())
                    .findFirst();

            boolean occasionLikelyExists = mediaRO != null && mediaRO.getOccasionId() > 0;
            return occasionLikelyExists;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reloading comes first so the labels show the updated media, and scheduling comes last so
     * needsRefresh judges the rebound data.
     */
    private void rebindAndReschedule() {
        refreshFromRealm();
        bindLabels();
        scheduleRefreshIfNeeded();
    }

    private static void setMarquee(TextView view) {
        view.setHorizontallyScrolling(true);
        view.setSelected(true);
    }

    private static void setUnderlined(TextView view, String str) {
        SpannableString content = new SpannableString(str);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        view.setText(content);
    }

    /**
     * Shows "-" for any missing value, so each label always has text even before its relation
     * loads.
     */
    @SuppressLint("SetTextI18n")
    public void bindLabels() {
        Media media = host.media;
        if (media == null) {
            return;
        }

        Speaker speaker = media.getSpeaker();
        String speakerName = (speaker != null
                && speaker.getSpeakerName() != null
                && !speaker.getSpeakerName().isEmpty())
                ? speaker.getSpeakerName()
                : "-";
        setUnderlined(host.speakerName, speakerName);
        host.speakerName.setVisibility(View.VISIBLE);

        // The speaker label has no arrow icon and does not navigate on focus, unlike the occasion
        // and category labels.
        bindNavigation(
                host.speakerName,
                0,
                speaker != null,
                BaseInfoParser.speakerAlbumsBaseId + (speaker != null ? speaker.getId() : 0),
                false
        );

        Occasion occasion = media.getOccasion();
        String occasionName = (occasion != null && occasion.getTitle() != null)
                ? occasion.getTitle()
                : "-";
        setUnderlined(host.occasionName, "مناسبت: " + occasionName);
        setMarquee(host.occasionName);

        bindNavigation(
                host.occasionName,
                R.id.arrow_ic_occasion,
                occasion != null,
                BaseInfoParser.occasionAlbumsBaseId + (occasion != null ? occasion.getId() : 0),
                true
        );

        Category category = media.getCategory();
        String categoryText = "موضوع: " + (category != null ? category.getFullTitle() : "-");
        setUnderlined(host.categoryName, categoryText);
        setMarquee(host.categoryName);

        bindNavigation(
                host.categoryName,
                R.id.arrow_ic_category,
                category != null,
                BaseInfoParser.categoryAlbumsBaseId + (category != null ? category.getId() : 0),
                true
        );
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Rebuilds host.media from its Realm row and fills missing speaker, category and occasion from
     * three sources in turn: the linked objects, lookups by stored id, and finally the values the
     * media held before.
     */
    public void refreshFromRealm() {
        final Media current = host.media;
        if (current == null) {
            return;
        }

        // Snapshot of the current relations, used last so a reload never clears a relation the
        // media already had.
        final Speaker speaker0 = current.getSpeaker();
        final Category category0 = current.getCategory();
        final Occasion occasion0 = current.getOccasion();
        final int mediaId = current.getId();

        // Ids of 0 or below cannot match a stored row, so no lookup is attempted.
        if (mediaId <= 0) {
            return;
        }

        try (Realm realm = Realm.getDefaultInstance()) {
            MediaRO mediaRO = realm.where(MediaRO.class)
                    .equalTo("id", mediaId)
                    .findFirst();
            if (mediaRO == null) {
                return;
            }

            // relinkMissingRelations needs a write transaction, and runs on a managed object
            // re-queried inside it.
            realm.executeTransaction(r -> {
                MediaRO managed = r.where(MediaRO.class)
                        .equalTo("id", mediaId)
                        .findFirst();
                if (managed != null) {
                    managed.relinkMissingRelations(r);
                }
            });

            // Queried again after the transaction so the links written by relinkMissingRelations
            // are read.
            mediaRO = realm.where(MediaRO.class)
                    .equalTo("id", mediaId)
                    .findFirst();
            if (mediaRO == null) {
                return;
            }

            Media updated = mediaRO.getMediaObject();

            if (updated.getSpeaker() == null && mediaRO.getSpeakerRO() != null) {
                updated.setSpeaker(mediaRO.getSpeakerRO().getSpeakerObject());
            }
            if (updated.getCategory() == null && mediaRO.getCategoryRO() != null) {
                updated.setCategory(mediaRO.getCategoryRO().getCategoryObject());
            }
            if (updated.getOccasion() == null && mediaRO.getOccasionRO() != null) {
                updated.setOccasion(mediaRO.getOccasionRO().getOccasionObject());
            }

            // Fallback for rows whose link is still empty but whose stored id points at an
            // existing row.
            if (updated.getSpeaker() == null && mediaRO.getSpeakerId() > 0) {
                SpeakerRO sRO = realm.where(SpeakerRO.class)
                        .equalTo("id", mediaRO.getSpeakerId())
                        .findFirst();
                if (sRO != null) {
                    updated.setSpeaker(sRO.getSpeakerObject());
                }
            }

            if (updated.getCategory() == null && mediaRO.getCategoryId() > 0) {
                CategoryRO cRO = realm.where(CategoryRO.class)
                        .equalTo("id", mediaRO.getCategoryId())
                        .findFirst();
                if (cRO != null) {
                    updated.setCategory(cRO.getCategoryObject());
                }
            }

            if (updated.getOccasion() == null && mediaRO.getOccasionId() > 0) {
                OccasionRO oRO = realm.where(OccasionRO.class)
                        .equalTo("id", mediaRO.getOccasionId())
                        .findFirst();
                if (oRO != null) {
                    updated.setOccasion(oRO.getOccasionObject());
                }
            }

            if (updated.getSpeaker() == null) {
                updated.setSpeaker(speaker0);
            }
            if (updated.getCategory() == null) {
                updated.setCategory(category0);
            }
            if (updated.getOccasion() == null) {
                updated.setOccasion(occasion0);
            }

            host.media = updated;

            // The album is refreshed as well, only when it has a positive id and a matching row
            // exists.
            if (host.album != null && host.album.getId() > 0) {
                AlbumRO albumRO = realm.where(AlbumRO.class)
                        .equalTo("id", host.album.getId())
                        .findFirst();
                if (albumRO != null) {
                    host.album = albumRO.getAlbumObject();
                }
            }
        } catch (Exception e) {
            // On failure host.media stays as it was unless the exception came after its
            // replacement.
            Log.e(TAG, "refreshFromRealm: ", e);
            AppUtil.reportException(e);
        }
    }

    /**
     * Starts a fresh series: clears the retry budget and the fetch flag and drops any pending
     * rebind.
     */
    public void reset() {
        attempts = 0;
        baseInfoRequested = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Posts one delayed rebind when data is still missing; the posted callback calls back here
     * through rebindAndReschedule, forming the retry loop.
     */
    public void scheduleRefreshIfNeeded() {
        if (!needsRefresh()) {
            // Complete data ends the series and clears its state, so a later gap starts again from
            // a 400 ms delay.
            attempts = 0;
            baseInfoRequested = false;
            return;
        }

        if (attempts >= MAX_ATTEMPTS) {
            return;
        }

        // Never on the first attempt: local Realm gets one delayed retry before the network is
        // used, so the fetch starts on the second call, when attempts is 1.
        if (!baseInfoRequested
                && attempts >= 1
                && AppUtil.isNetworkConnected(host)) {

            baseInfoRequested = true;

            MediaUtil.fetchBaseInfo(host, new BaseInfoParser(
                    success -> applyResetAndRebind(success),
                    host
            ));
        }

        // Incremented before the delay is computed, so the first post waits 400 ms and the second
        // 800 ms.
        attempts++;
        handler.postDelayed(() -> rebindIfAliveNow(), backoffDelayMs());
    }
}
