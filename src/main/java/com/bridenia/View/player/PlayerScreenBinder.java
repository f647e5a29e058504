/*
 * Wires the player activity's screen for the current track: action buttons, three follow FABs, a
 * related-media bottom sheet, window-inset padding and the cover artwork. PlayerBase supplies the
 * views, the current media and the album. The binder keeps only view references, the FAB open flag
 * and the notification bitmap. bindLayout must run once first, because it creates the sheet
 * behavior and header arrow that bindAlbumSheet and the slide callback use; bindTrack then rebinds
 * everything for each track. The cover loads into the player image through Glide, while a worker
 * thread fetches a small bitmap and commits it on the main thread only if the generation and track
 * id still match, then asks the host to resend its notification.
 */
package com.bridenia.View.player;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bridenia.R;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Category;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.Occasion;
import com.bridenia.DataModel.ObjectModel.Speaker;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.View.activities.SettingsActivity;
import com.bridenia.View.adapter.MediaAdapter;
import com.bridenia.View.dialog.AdjustAudioDialog;
import com.bridenia.View.dialog.ImageExpansionDialog;
import com.bridenia.View.dialog.SendFeedbackDialog;
import com.bridenia.View.dialog.TrackListDialog;
import com.bridenia.View.misc.Blur;
import com.bridenia.View.misc.ViewAnimation;

import app.update.AppConfig;
import app.update.AppUtil;
import app.update.MediaUtil;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

/**
 * Binds the player screen's widgets for {@link PlayerBase}: the action buttons, the
 * category/speaker/occasion follow FABs, the related-media bottom sheet, the window
 * insets, and the cover art with its blurred background and notification artwork.
 *
 * <p>Call {@link #bindLayout()} once and {@link #bindTrack()} for every track;
 * {@link #resetCoverArt()} clears the per-track artwork before a new cover load.
 */
final class PlayerScreenBinder {
    /**
     * Log tag for the binder's errors; the related-media scan in buildSimilarList logs under its
     * own tag instead.
     */
    private static final String TAG = "PlayerScreenBinder";

    /** Collapsed peek height of the related-media sheet, in dp. */
    private static final int SHEET_PEEK_DP = 195;

    /**
     * Activity that owns every view looked up here and supplies media, album, the host-held
     * layouts and the notification call; media and album are read afresh on each bind.
     */
    private final PlayerBase host;

    /** Latest loaded notification artwork; null before it loads and after {@link #resetCoverArt()}. */
    private Bitmap coverBitmap;

    /**
     * Bumped by {@link #resetCoverArt()}. The async notification-art fetch captures its
     * value and drops the bitmap if a newer load began or the track changed before it
     * resolved.
     */
    private int artGeneration;

    /** True while the category/speaker/occasion follow FABs are expanded. */
    private boolean fabOpen;
    /**
     * Reassigned on every bindFollowFabs. The show and hide animations touch them only while
     * fabOpen is true, and fabOpen can only become true from the main FAB listener that
     * bindFollowFabs installs, so they are set before they are animated.
     */
    private FloatingActionButton fabCategory;
    private FloatingActionButton fabSpeaker;
    private FloatingActionButton fabOccasion;
    private TextView fabLblCategory;
    private TextView fabLblSpeaker;
    private TextView fabLblOccasion;

    /** Behavior of the related-media sheet; null when the sheet is not in a CoordinatorLayout. */
    private BottomSheetBehavior<View> bottomSheetBehavior;
    /** True once the slide callback has been registered on bottomSheetBehavior. */
    private boolean sheetCallbackAdded;
    /**
     * Null when the layout has no header arrow; bindAlbumSheet then skips the arrow visibility and
     * the sheet toggle entirely.
     */
    private ImageView headerArrow;
    /**
     * Assigned only when the current track has an album with media; onSlide refreshes it only
     * while both this field and rvAlbum's attached adapter exist.
     */
    private MediaAdapter albumMediasAdapter;
    /**
     * Looked up in bindAlbumSheet, so it stays null until a track with a non-empty album is bound.
     */
    private RecyclerView rvAlbum;

    /**
     * No views are looked up here; that happens in bindLayout and bindTrack, so the binder can be
     * built before the host has its content view.
     */
    public PlayerScreenBinder(@NonNull PlayerBase host) {
        this.host = host;
    }

    /** Looks up the sheet chrome and installs the window-insets handling. */
    public void bindLayout() {
        // Both lookups may return null. Later uses of headerArrow and bottomSheetBehavior are
        // either guarded or reachable only when they are non-null.
        headerArrow = host.findViewById(R.id.sheet_header_arrow);
        View sheet = host.findViewById(R.id.bottom_sheet);
        // BottomSheetBehavior.from throws unless the view's layout params are CoordinatorLayout
        // params, so the behavior is created only in that case; otherwise it stays null, and
        // peek-height updates and the arrow toggle are disabled.
        if (sheet != null && sheet.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            bottomSheetBehavior = BottomSheetBehavior.from(sheet);
        }
        // Runs even when sheet is null; applyWindowInsets then still pads the content and the FAB
        // area but skips the sheet.
        applyWindowInsets(sheet);
    }

    /**
     * Pads the player content for the system bars and display cutout, and lifts the
     * sheet's peek height, its bottom padding and the feedback buttons by the
     * navigation-bar inset.
     */
    private void applyWindowInsets(View sheet) {
        // Without the root container no listener is installed, so none of the inset adjustments
        // happen.
        View content = host.findViewById(R.id.player_root);
        if (content == null) {
            return;
        }
        View fabBackground = host.findViewById(R.id.fabBackground);
        View usrFeedBtnLayout = host.usrFeedBtnLayout;
        // The original horizontal padding is captured once, outside the listener, so each dispatch
        // takes max(original, inset) instead of growing on top of the previous result.
        int paddingLeft = content.getPaddingLeft();
        int paddingRight = content.getPaddingRight();
        // Peek height in pixels, truncated by the cast: at density 2.75, 2.75 × 195 = 536.25
        // becomes 536 px; with a 63 px navigation bar the listener then sets a peek of 599 px.
        int peekHeight = (int) (host.getResources().getDisplayMetrics().density * SHEET_PEEK_DP);
        // The sheet's base bottom padding is read once; the listener adds the navigation inset to
        // this base rather than to the current padding, so repeated dispatches never accumulate.
        int sheetBottomPadding = host.getResources().getDimensionPixelSize(R.dimen.sheet_bottom_padding);
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets navigation = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            // Top and bottom padding are forced to 0; vertical insets are applied through the FAB
            // background margin, the sheet and the feedback buttons instead.
            v.setPadding(Math.max(paddingLeft, bars.left), 0, Math.max(paddingRight, bars.right), 0);
            if (fabBackground != null) {
                // The top margin becomes exactly the system-bar or cutout inset, replacing any
                // margin set in the layout.
                setTopMargin(fabBackground, bars.top);
            }
            if (bottomSheetBehavior != null) {
                bottomSheetBehavior.setPeekHeight(navigation.bottom + peekHeight);
            }
            if (sheet != null) {
                sheet.setPadding(sheet.getPaddingLeft(), sheet.getPaddingTop(), sheet.getPaddingRight(),
                        sheetBottomPadding + navigation.bottom);
            }
            // The feedback buttons sit above the collapsed sheet: their bottom margin gets the
            // same peek-plus-navigation value as the sheet, e.g. 536 + 63 = 599 px. Only layout
            // params that carry margins are adjusted.
            if (usrFeedBtnLayout != null && usrFeedBtnLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) usrFeedBtnLayout.getLayoutParams();
                layoutParams.bottomMargin = peekHeight + navigation.bottom;
                usrFeedBtnLayout.setLayoutParams(layoutParams);
            }
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Asks for a fresh dispatch so the listener runs at least once, even if insets were
        // already delivered before it was installed.
        ViewCompat.requestApplyInsets(content);
    }

    /**
     * Does nothing for views whose layout params carry no margins.
     */
    private static void setTopMargin(View view, int topMargin) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = topMargin;
            // Setting the params back makes the changed margin take effect in a new layout pass.
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Drops the cached cover bitmap and bumps the art generation so a pending
     * artwork fetch for the previous track is ignored.
     */
    public void resetCoverArt() {
        // Until the next fetch commits, getCoverBitmap returns null.
        coverBitmap = null;
        // Example: a fetch started at generation 3 resolves after this bump to 4; its posted check
        // sees 3 != 4 and discards the bitmap.
        artGeneration++;
    }

    /** Binds the current track's widgets; safe to call again for every track. */
    public void bindTrack() {
        // bindAlbumSheet relies on headerArrow and bottomSheetBehavior from bindLayout; without
        // bindLayout first, the arrow and the sheet toggle stay unbound.
        bindActionButtons();
        bindFollowFabs();
        bindAlbumSheet();
        // Cover art goes last; it starts asynchronous work whose result is checked against the
        // generation and the track id when it completes.
        loadCoverArt();
    }

    /**
     * Wires the feedback, share, like, track-list, adjust-audio, info and settings
     * buttons for the current media.
     */
    @SuppressLint("SetTextI18n")
    private void bindActionButtons() {
        // The media is captured here, so every listener below keeps acting on this track until
        // bindTrack runs again.
        final Media media = host.media;

        ImageView btnReport = host.findViewById(R.id.btnReport);
        btnReport.setOnClickListener(v -> sendFeedback(media, v));

        ImageView btnShare = host.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(v -> shareMediaAction(media, v));

        ImageView btnLike = host.findViewById(R.id.btnLike);
        // The initial icon mirrors the stored like state; after a tap, the icon follows whatever
        // MediaRO.like returns.
        btnLike.setImageResource(media.isLikeByCurrentUser() ? R.drawable.ic_heart : R.drawable.ic_heart_border);
        btnLike.setOnClickListener(v -> updateLikeIcon(btnLike, media, v));

        ImageView btnAddRemoveToList = host.findViewById(R.id.btnAddRemoveToList);
        // Shows the check icon when at least one track list already contains this media and the
        // add icon when none does; the dialog is handed the button itself.
        btnAddRemoveToList.setImageResource(
                TrackListRO.GetTrackListContainMedia(media.getId()).isEmpty()
                        ? R.drawable.ic_add_list : R.drawable.ic_list_check);
        btnAddRemoveToList.setOnClickListener(view ->
                TrackListDialog.selectTrackListDialog(host, media.getId(), btnAddRemoveToList));

        // Audio adjustment is offered only on API 23+.
        ImageView btnAdjustAudio = host.findViewById(R.id.btnAdjustAudio);
        btnAdjustAudio.setVisibility(
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                        ? View.VISIBLE : View.GONE);
        btnAdjustAudio.setOnClickListener(v -> openAdjustAudio(v));

        // Summary/tags dialog only when there is something to show.
        final boolean hasInfo = (media.getSummary() != null && !media.getSummary().isEmpty())
                || (media.getTags() != null && !media.getTags().isEmpty());

        // The read-more and not-found buttons always have opposite visibility. For example, a null
        // summary and empty tags give hasInfo false, which hides read-more and shows the not-found
        // button that opens settings.
        ImageView btnIReadMore = host.findViewById(R.id.btnIReadMore);
        btnIReadMore.setVisibility(hasInfo ? View.VISIBLE : View.GONE);
        btnIReadMore.setOnClickListener(v -> showSummaryAction(media, v));

        ImageView btnIReadMoreNotFound = host.findViewById(R.id.btnIReadMoreNotFound);
        btnIReadMoreNotFound.setVisibility(hasInfo ? View.GONE : View.VISIBLE);
        btnIReadMoreNotFound.setOnClickListener(v -> openSettings(v));
    }

    /**
     * Sets the follow FABs' icons from the current media, prepares their animation
     * and wires the open/close and follow actions.
     */
    private void bindFollowFabs() {
        // The captured media feeds the three follow lambdas, so each FAB toggles the subject of
        // the track bound here.
        final Media media = host.media;

        // Views are fetched again on each bind and kept in fields because toggleFabAction and
        // closeFab animate them outside this method.
        fabOccasion = host.findViewById(R.id.fabOccasion);
        fabSpeaker = host.findViewById(R.id.fabSpeaker);
        fabCategory = host.findViewById(R.id.fabCategory);
        fabLblOccasion = host.findViewById(R.id.fabLblOccasion);
        fabLblSpeaker = host.findViewById(R.id.fabLblSpeaker);
        fabLblCategory = host.findViewById(R.id.fabLblCategory);

        // initialize the fab-follow states
        if (media.getOccasion() != null)
            setFollowIcon(fabOccasion, media.getOccasion().isFollowByCurrentUser());
        if (media.getSpeaker() != null)
            setFollowIcon(fabSpeaker, media.getSpeaker().isFollowByCurrentUser());
        if (media.getCategory() != null)
            setFollowIcon(fabCategory, media.getCategory().isFollowByCurrentUser());

        // Runs on every bind, before the listeners that call showIn and showOut on the same six
        // views are installed.
        ViewAnimation.init(fabOccasion, fabSpeaker, fabCategory, fabLblOccasion, fabLblSpeaker, fabLblCategory);

        // Tapping the background only closes the FABs; the main FAB toggles between open and
        // closed.
        host.findViewById(R.id.fabBackground).setOnClickListener(v -> closeFabAction(v));
        ((ImageView) host.findViewById(R.id.fabMain)).setOnClickListener(v -> toggleFabAction(v));

        // Each FAB gets its subject's toggle and a pair of fixed toast texts: the first is shown
        // after following, the second after unfollowing.
        bindFollowFab(fabCategory, () -> followCategory(media),
                "\u0645\u0648\u0636\u0648\u0639 \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0634\u0645\u0627 \u062f\u0646\u0628\u0627\u0644 \u0645\u06cc\u200c\u0634\u0648\u062f",
                "\u0645\u0648\u0636\u0648\u0639 \u0627\u06cc\u0646 \u0627\u062b\u0631 \u062f\u0646\u0628\u0627\u0644 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f");
        bindFollowFab(fabSpeaker, () -> followSpeaker(media),
                "\u0633\u062e\u0646\u0631\u0627\u0646 \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0634\u0645\u0627 \u062f\u0646\u0628\u0627\u0644 \u0645\u06cc\u200c\u0634\u0648\u062f",
                "\u0633\u062e\u0646\u0631\u0627\u0646 \u0627\u06cc\u0646 \u0627\u062b\u0631 \u062f\u0646\u0628\u0627\u0644 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f");
        bindFollowFab(fabOccasion, () -> followOccasion(media),
                "\u0645\u0646\u0627\u0633\u0628\u062a \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0634\u0645\u0627 \u062f\u0646\u0628\u0627\u0644 \u0645\u06cc\u200c\u0634\u0648\u062f",
                "\u0645\u0646\u0627\u0633\u0628\u062a \u0627\u06cc\u0646 \u0627\u062b\u0631 \u062f\u0646\u0628\u0627\u0644 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f");
    }

    /**
     * Wires one follow FAB: toggles follow, announces the result and flips the
     * icon. A null result (subject missing) does nothing.
     */
    private void bindFollowFab(FloatingActionButton fab, FollowToggle toggle,
                               String followedText, String unfollowedText) {
        fab.setOnClickListener(view -> {
            // The returned Boolean is the new state: true shows the followed text and icon, false
            // the unfollowed ones.
            Boolean followed = toggle.toggle();
            if (followed == null)
                return; // subject missing – nothing to follow
            Toast.makeText(host.getApplicationContext(),
                    followed ? followedText : unfollowedText, Toast.LENGTH_SHORT).show();
            setFollowIcon(fab, followed);
        });
    }

    /**
     * Hooks the header arrow to expand/collapse the sheet and a slide callback that
     * rotates the arrow, hides the competing chrome and refreshes the related list.
     */
    private void bindSheetToggle() {
        // Only reached when headerArrow and bottomSheetBehavior are both non-null, so neither is
        // checked here.
        headerArrow.setOnClickListener(v -> toggleSheet(v));
        // The callback reads the fields on each frame, so it is registered only once.
        if (sheetCallbackAdded)
            return;
        sheetCallbackAdded = true;
        // Offset is 0 at peek and 1 at full expand.
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // no-op; offset-based chrome only
            }

            @Override
            @SuppressLint("NotifyDataSetChanged")
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Rotation is linear in the offset: 0 at peek, 90° half way at 0.5, and 180° when
                // fully expanded.
                headerArrow.setRotation(180f * slideOffset);
                // Any positive offset counts as expanded for the chrome; 0 at peek, or a negative
                // offset below it, restores the chrome.
                setSheetExpandedChrome(slideOffset > 0f);
                // The related list is refreshed on every slide frame above peek, and only when
                // both the adapter field and the list's attached adapter exist.
                if (slideOffset > 0f && albumMediasAdapter != null && rvAlbum != null && rvAlbum.getAdapter() != null)
                    albumMediasAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Shows the related-media sheet when an album with media is open and fills it with
     * similar media; tapping an item opens it in the player.
     */
    private void bindAlbumSheet() {
        // The sheet shows only when host.album exists and has at least one media; a null album or
        // an empty list hides it.
        final LinearLayout sheet = host.findViewById(R.id.sheet_container);
        final boolean albumReady = host.album != null && !host.album.getMediaList().isEmpty();
        sheet.setVisibility(albumReady ? View.VISIBLE : View.GONE);
        if (albumReady) {
            rvAlbum = host.findViewById(R.id.rv_album);
            rvAlbum.setLayoutManager(new LinearLayoutManager(host, LinearLayoutManager.HORIZONTAL, false));
            // Populate with similar (previous + next + title-similar)
            Album albumTemp = new Album(-1, "\u0645\u0634\u0627\u0628\u0647",
                    "\u0622\u062b\u0627\u0631 \u0645\u0631\u062a\u0628\u0637");
            // A throwaway album with id -1 carries the related list into MediaAdapter. The item
            // callback receives the tapped item's album id and media id and opens the player with
            // them.
            albumTemp.setMediaList2(buildSimilarList());
            albumMediasAdapter = new MediaAdapter(host, albumTemp, R.layout.item_media_normal,
                    (view, albumId, mediaId) -> gotoAlbumPlayer(view, albumId, mediaId));
            rvAlbum.setAdapter(albumMediasAdapter);
            // Rebinding while the sheet stays expanded produces no slide, so the hidden chrome is
            // applied here for the new track.
            if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                setSheetExpandedChrome(true);
        }
        if (headerArrow != null) {
            // The arrow needs only an album and a sheet behavior, not a non-empty media list, so
            // its rule differs from the sheet's own visibility.
            headerArrow.setVisibility(hasAlbumForArrow() ? View.VISIBLE : View.GONE);
            if (bottomSheetBehavior != null)
                bindSheetToggle();
        }
    }

    private boolean hasAlbumForArrow() {
        return host.album != null && bottomSheetBehavior != null;
    }

    /**
     * Expanding the sheet hides the competing chrome (FAB, feedback buttons,
     * notification and, with an album open, the info buttons); collapsing restores
     * it, showing notifLayout only when the media has a notification.
     */
    private void setSheetExpandedChrome(boolean visible) {
        // The parameter means expanded: true hides the chrome, false restores it.
        if (visible) {
            closeFab();
            host.usrFeedBtnLayout.setVisibility(View.INVISIBLE);
            host.notifLayout.setVisibility(View.INVISIBLE);
            // When the album is null or empty, the info buttons stay visible over an expanded
            // sheet.
            if (host.album == null || host.album.getMediaList().isEmpty()) {
                return;
            }
            host.mediaInfoBtnLayout.setVisibility(View.INVISIBLE);
            return;
        }
        // Collapsing always restores the feedback and info buttons. notifLayout is shown only when
        // the media has a non-empty notification; otherwise its current visibility is left as it
        // is.
        host.usrFeedBtnLayout.setVisibility(View.VISIBLE);
        host.mediaInfoBtnLayout.setVisibility(View.VISIBLE);
        Media media = host.media;
        if (media == null || media.getNotification() == null || media.getNotification().isEmpty()) {
            return;
        }
        host.notifLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the cover into the player image (with the blurred background) and starts
     * the notification-artwork fetch; falls back to the default cover.
     */
    private void loadCoverArt() {
        // The click listener is set before the URL check, so the default cover stays tappable too;
        // the dialog receives the same possibly null URL.
        final ImageView imgMedia = host.imageView;
        try {
            imgMedia.setOnClickListener(v -> showCoverDialog(imgMedia, v));
            String mediaUrl = MediaUtil.getMediaImageUrl(host.media);
            // With no URL there is only the default cover: no blurred background and no
            // notification fetch, so coverBitmap keeps its value, which is null after
            // resetCoverArt.
            if (mediaUrl == null) {
                imgMedia.setImageResource(R.drawable.default_cover);
                return;
            }
            final String imageUrl = mediaUrl;
            // Uses the application context, so this load is not tied to the activity's lifecycle;
            // the fallback below uses the activity instead.
            RequestBuilder<android.graphics.drawable.Drawable> requestBuilder = Glide.with(host.getApplicationContext())
                    .load(mediaUrl)
                    .listener(blurBackgroundListener())
                    .fitCenter()
            ;
            // Glide runs the listener before handing the drawable to imgMedia, so the background
            // is updated on the same load.
            requestBuilder.into(imgMedia);
            // The notification artwork is fetched separately, at 128x128, rather than reused from
            // this request.
            fetchNotificationArtAsync(imageUrl);
        } catch (Exception ex) {
            // Any exception while starting the load falls back to the default cover and is logged
            // and reported.
            Glide.with(host)
                    .load(R.drawable.default_cover)
                    .into(imgMedia);
            Log.e(TAG, "loadCoverArt: ", ex);
            AppUtil.reportException(ex);
        }
    }

    /**
     * Fetches a 128x128 cover bitmap on a worker thread for the notification's large
     * icon. The result is committed to {@link #coverBitmap} on the main thread, and the
     * notification is re-sent, only if the track and art generation are unchanged.
     *
     * @param artUrl the album-art URL to fetch
     */
    @SuppressLint({"StaticFieldLeak"})
    private void fetchNotificationArtAsync(String artUrl) {
        if (artUrl == null) {
            return;
        }
        Media mediaUrl = host.media;
        if (mediaUrl == null) {
            return;
        }
        // The generation and track id are captured on the main thread now and compared on the main
        // thread later, so the check sees the state current at commit time.
        final int token = artGeneration;
        final int trackId = mediaUrl.getId();
        try {
            // The Glide get() below blocks this worker thread, not the UI thread.
            ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
            // A handler on the main looper moves the result back to the thread that reads
            // coverBitmap and the host's views.
            Handler handler = new Handler(android.os.Looper.getMainLooper());
            executor.execute(() -> {
                try {
                    // Give the worker thread a looper before the blocking Glide request.
                    if (android.os.Looper.myLooper() == null) {
                        android.os.Looper.prepare();
                    }
                    // submit with a 128x128 target and get() waits until the decode finishes or
                    // fails.
                    Bitmap resourceBitmap = Glide.with(host)
                            .asBitmap()
                            .load(artUrl)
                            .submit(128, 128)
                            .get();
                    handler.post(() -> {
                        // Example: a fetch for track 12 with token 3 is dropped if the user has
                        // moved to track 13, or if resetCoverArt raised the generation to 4 before
                        // this runs.
                        if (resourceBitmap == null || token != artGeneration || host.media == null || host.media.getId() != trackId) {
                            return; /* superseded by a newer track or load */
                        }
                        coverBitmap = resourceBitmap;
                        host.sendOnChannel(host.media);
                    });
                } catch (ExecutionException | InterruptedException exception) {
                    // Failures leave coverBitmap unchanged; they are only logged and reported.
                    Log.e(TAG, "fetchNotificationArtAsync: ", exception);
                    AppUtil.reportException(exception);
                } catch (Exception ex) {
                    Log.e(TAG, "fetchNotificationArtAsync-Exception: ", ex);
                    AppUtil.reportException(ex);
                }
            });
            executor.shutdown();
        } catch (Exception ex) {
            // Catches failures while creating the executor or submitting the task.
            Log.e(TAG, "fetchNotificationArtAsync-submit: ", ex);
            AppUtil.reportException(ex);
        }
    }

    /**
     * Returns a listener that blurs the loaded cover into the player's background
     * image view.
     */
    private RequestListener<android.graphics.drawable.Drawable> blurBackgroundListener() {
        return new RequestListener<android.graphics.drawable.Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                        @NonNull Target<android.graphics.drawable.Drawable> target, boolean isFirstResource) {
                // Returning false leaves failure handling to Glide's normal path for the target.
                return false;
            }

            @Override
            public boolean onResourceReady(@NonNull android.graphics.drawable.Drawable resource, @NonNull Object model,
                                           Target<android.graphics.drawable.Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                // The cast requires the loaded resource to be a BitmapDrawable before its bitmap
                // can be read.
                final Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                final AppCompatActivity context = host;
                View def = new View(context);
                def.setTag("F");
                ImageView covImage = host.blurCover;
                // The loaded bitmap blurred with radius 5 and sampling 5 is wrapped in a
                // BitmapDrawable and shown in host.blurCover; the player image is not replaced.
                covImage.setImageDrawable(new BitmapDrawable(context.getResources(), Blur.of(covImage.getContext(), bitmap, 5, 5)));
                // Returning false lets Glide still set the original drawable on the player image.
                return false;
            }
        };
    }

    // ==================================================================================================
    // Related-media list: previous/next in the current album plus the most similar media.
    // ==================================================================================================

    /**
     * Combines the previous/next media (relative to the current position in the
     * current album) with up to ten media ranked by title, album, speaker, occasion
     * and category similarity.
     * @return the related-media list for the player-screen sheet.
     */
    @NonNull
    private List<Media> buildSimilarList() {
        // related holds the final order: previous, next, then scored matches. ids keeps those
        // neighbours out of the scoring loop so they are not listed twice.
        List<Media> related = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        if (host.media != null && host.album != null) {
            // When the previous or next position equals the current one, that neighbour is
            // skipped, so a position that maps to itself adds nothing.
            int currentMediaPosition = host.getCurrentMediaPosition();
            final int prev = host.getPreviousMediaPosition(currentMediaPosition);
            if (prev != currentMediaPosition) {
                related.add(host.album.getMediaList().get(prev));
                // When the previous item is added it is the first element, so index 0 is its
                // entry.
                ids.add(related.get(0).getId());
            }
            final int next = host.getNextMediaPosition(currentMediaPosition);
            if (next != currentMediaPosition) {
                related.add(host.album.getMediaList().get(next));
                ids.add(related.get(related.size() - 1).getId()); /* Just Added */
            }
        }
        final Media media = host.media;
        HashMap<Media, Double> scores = new HashMap<>();
        final List<Media> mediaList;
        if (media != null) {
            // Titles are split on runs of whitespace, square brackets, hyphens, parentheses,
            // braces, colons, periods, commas, semicolons and two further punctuation marks. A
            // leading separator still yields an empty first token, which the length filter later
            // skips.
            final String separators = "[\\s\\[\\]\\-(){}:.,\u060c\u061b;]+";
            // try-with-resources closes the Realm instance; each kept candidate is converted with
            // getMediaObject while the instance is still open.
            try (Realm realm = Realm.getDefaultInstance()) {
                RealmResults<MediaRO> results = realm.where(MediaRO.class).findAll();
                String[] words = media.getTitle().split(separators);
                for (MediaRO candidate : results) {
                    // The current media and the neighbours already added are never scored.
                    if (candidate.getId() == media.getId() || ids.contains(candidate.getId())) {
                        continue;
                    }
                    String[] candidateWords = candidate.getTitle().split(separators);
                    double titleScore = 0.0;
                    for (String word : words) {
                        // Words of one or two characters are ignored on both sides, but they still
                        // count in the array lengths used to normalize.
                        if (word.length() <= 2) {
                            continue;
                        }
                        for (String candidateWord : candidateWords) {
                            if (candidateWord.length() <= 2) {
                                continue;
                            }
                            // Each pair of long-enough words adds at most one amount: 2 when they
                            // are equal, 0.5 when one starts with the other, 0.25 when one
                            // contains the other.
                            if (candidateWord.equals(word)) {
                                titleScore += 2.0;
                            } else if (candidateWord.startsWith(word) || word.startsWith(candidateWord)) {
                                titleScore += 0.5;
                            } else if (candidateWord.contains(word) || word.contains(candidateWord)) {
                                titleScore += 0.25;
                            }
                        }
                    }
                    // Example: the titles Night Prayer Lecture and Prayer Lecture Two share two
                    // exact words, giving 4.0; divided by min(3, 3) = 3 this is 1.33. Math.max
                    // keeps the divisor at least 1.
                    double normalizedTitleScore = titleScore / Math.max(1, Math.min(words.length, candidateWords.length));
                    // Attribute bonuses are: same album 1.0 (the current media's album is looked
                    // up for each candidate), same speaker 1.0, same occasion 0.75, same category
                    // 0.5. Each needs both sides non-null and equal ids.
                    double score = (candidate.getAlbumId() == MediaRO.GetAlbumIdByMediaId(media.getId()) ? 1.0 : 0.0)
                            + (media.getSpeaker() != null && candidate.getSpeakerRO() != null
                            && candidate.getSpeakerRO().getId() == media.getSpeaker().getId() ? 1.0 : 0.0)
                            + (media.getOccasion() != null && candidate.getOccasionRO() != null
                            && candidate.getOccasionRO().getId() == media.getOccasion().getId() ? 0.75 : 0.0)
                            + (media.getCategory() != null && candidate.getCategoryRO() != null
                            && candidate.getCategoryRO().getId() == media.getCategory().getId() ? 0.5 : 0.0)
                            + normalizedTitleScore;
                    // Only scores of at least 1.0 are kept. A category match (0.5) plus one
                    // substring hit over single-word titles (0.25) gives 0.75 and is dropped,
                    // while a speaker match alone qualifies.
                    if (score >= 1.0) {
                        scores.put(candidate.getMediaObject(), score);
                    }
                }
            } catch (Exception e) {
                // Any exception ends the scan, but scores gathered before it remain and are still
                // ranked below; a null title, for instance, would throw inside the try.
                Log.e("UtilMedia", "getMostSimilar: ", e);
                AppUtil.reportException(e);
            }
            // takeTopEntries is called with a limit of 10, and the keys of its returned map form
            // the scored part of the list, in that map's iteration order.
            mediaList = new ArrayList<Media>(AppUtil.takeTopEntries(scores, 10).keySet());
        } else {
            mediaList = new ArrayList<>();
        }
        related.addAll(mediaList);
        return related;
    }

    // ==================================================================================================
    // Button listeners.
    // ==================================================================================================

    /** Toggles the like state of the media and shows the matching icon. */
    static void updateLikeIcon(ImageView like, @NonNull Media media, @Nullable View v) {
        // MediaRO.like(media) gives the new like state (null when it failed), and true selects the
        // filled heart; the tapped view is not used.
        like.setImageResource(Boolean.TRUE.equals(MediaRO.like(media)) ? R.drawable.ic_heart : R.drawable.ic_heart_border);
    }

    /**
     * Opens the feedback dialog for the current track.
     *
     * @param media the current track
     * @param v     the tapped view
     */
    private void sendFeedback(Media media, View v) {
        // The tapped view is unused; only the host and the media reach the dialog.
        SendFeedbackDialog.show(host, media);
    }

    /** Opens the adjust-audio dialog. */
    void openAdjustAudio(View v) {
        // Only the host is passed; the dialog gets no media.
        AdjustAudioDialog.selectTrackListDialog(host);
    }

    /** Opens the summary/tags dialog for the current track. */
    private void showSummaryAction(Media media, View v) {
        showSummaryAndTags(media);
    }

    /** Opens the settings screen. */
    void openSettings(View v) {
        // Reached from the not-found info button, which shows when the media has neither a summary
        // nor tags.
        host.startActivity(new Intent(host, SettingsActivity.class));
    }

    /**
     * Opens the player for a related item.
     *
     * @param id      the target album id
     * @param mediaId the target media id
     */
    void gotoAlbumPlayer(View v, int id, int mediaId) {
        // Receives the ids from the MediaAdapter callback; the view argument is not used.
        MediaUtil.gotoPlayerActivity(host, id, mediaId);
    }

    // ==================================================================================================
    // Follow FABs.
    // ==================================================================================================

    static Boolean followOccasion(Media media) {
        // Returning null rather than false lets bindFollowFab tell a missing subject apart from an
        // unfollow.
        return media.getOccasion() != null ? Occasion.follow(media.getOccasion()) : null;
    }

    static Boolean followSpeaker(Media media) {
        return media.getSpeaker() != null ? Speaker.follow(media.getSpeaker()) : null;
    }

    static Boolean followCategory(Media media) {
        return media.getCategory() != null ? Category.follow(media.getCategory()) : null;
    }

    /** Collapses the follow FAB (background tap). */
    void closeFabAction(View v) {
        closeFab();
    }

    /** Toggles the follow FAB between collapsed and expanded. */
    void toggleFabAction(View v) {
        // fabOpen becomes true only after showIn has been called, and closeFab is the only place
        // that resets it.
        if (fabOpen) {
            closeFab();
        } else {
            ViewAnimation.showIn(fabCategory, fabSpeaker, fabOccasion, fabLblOccasion, fabLblSpeaker, fabLblCategory);
            fabOpen = true;
        }
    }

    /** Toggles the related-media sheet between collapsed and expanded. */
    void toggleSheet(View v) {
        // Any state other than expanded, such as collapsed, dragging or settling, leads to
        // expanded; only a fully expanded sheet collapses.
        bottomSheetBehavior.setState(
                bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED
                        ? BottomSheetBehavior.STATE_COLLAPSED
                        : BottomSheetBehavior.STATE_EXPANDED);
    }

    /** Opens the cover-expansion dialog for the current album art. */
    void showCoverDialog(ImageView v, View vv) {
        // The URL is looked up again for the media current at tap time and may be null.
        ImageExpansionDialog.showImageDialog(host, (ImageView) v, MediaUtil.getMediaImageUrl(host.media));
    }

    /** Shows the followed / not-followed icon on a follow FAB. */
    private static void setFollowIcon(FloatingActionButton fab, boolean followed) {
        fab.setImageResource(followed ? R.drawable.ic_follow : R.drawable.ic_unfollow);
    }

    /**
     * Shows the summary with each tag as a hashtag in a dialog, or a toast when
     * there is nothing to show.
     */
    private void showSummaryAndTags(Media media) {
        StringBuilder all = new StringBuilder();
        // Example: a summary S with the tags night prayer and #faith gives S, a blank line, then
        // #night_prayer  #faith, with the trailing spaces trimmed.
        if (media.getSummary() != null && !media.getSummary().isEmpty()) {
            all.append(media.getSummary()).append("\n\n");
        }
        if (media.getTags() != null) {
            for (String kw : media.getTags()) {
                // Tags that already start with # are kept as they are; spaces inside a tag become
                // underscores so each reads as one hashtag.
                if (!kw.startsWith("#")) {
                    all.append("#");
                }
                all.append(kw.replace(' ', '_')).append("  ");
            }
        }
        // An empty builder, meaning no summary and no tags, shows the toast instead of a dialog.
        if (all.length() > 0) {
            final String message = all.toString().trim();
            // The single positive button has no listener, so it only dismisses the dialog.
            new MaterialAlertDialogBuilder(host, 0)
                    .setMessage(message)
                    .setPositiveButton("\u062f\u06cc\u062f\u0645", null)
                    .show();
        } else {
            Toast.makeText(host,
                    "\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u06cc\u0634\u062a\u0631\u06cc \u062f\u0631\u0628\u0627\u0631\u0647 \u0627\u06cc\u0646 \u0633\u062e\u0646\u0631\u0627\u0646\u06cc \u062f\u0631\u062c \u0646\u0634\u062f\u0647 \u0627\u0633\u062a",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Launches the system share sheet for the current track. */
    private void shareMediaAction(Media media, View v) {
        shareMedia(media);
    }

    /**
     * Shares one track as text: app name, speaker, title, album and the app link.
     * The speaker part is omitted when the media has no speaker name.
     */
    private void shareMedia(Media media) {
        // The text is built from fixed pieces around AppConfig.appName, the optional speaker name,
        // the title, the optional album title, and AppConfig.appUrl at the end.
        StringBuilder mediaShareText = new StringBuilder(
                "\u067e\u06cc\u0634\u0646\u0647\u0627\u062f \u0645\u06cc\u200c\u06a9\u0646\u0645 \u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631 \u00ab"
                        + AppConfig.appName
                        + "\u00bb \u0631\u0627 \u0627\u0632 \u0637\u0631\u06cc\u0642 \u0644\u06cc\u0646\u06a9 \u0632\u06cc\u0631 \u0646\u0635\u0628 \u0646\u0645\u0648\u062f\u0647 \u0648 \u0633\u062e\u0646\u0631\u0627\u0646\u06cc");
        Speaker speaker = media.getSpeaker();
        // The speaker part needs a speaker whose name is non-null and non-empty.
        if (speaker != null && speaker.getSpeakerName() != null && !speaker.getSpeakerName().isEmpty()) {
            mediaShareText.append(" \u00ab").append(speaker.getSpeakerName()).append('\u00bb');
        }
        mediaShareText.append(" \u0628\u0627 \u0639\u0646\u0648\u0627\u0646 \u00ab").append(media.getTitle()).append('\u00bb');
        // The album part depends on host.album, not on the media itself.
        if (host.album != null) {
            mediaShareText.append(" \u062f\u0631 \u0622\u0644\u0628\u0648\u0645 \u00ab").append(host.album.getTitle()).append('\u00bb');
        }
        mediaShareText.append(" \u0631\u0627 \u06af\u0648\u0634 \u06a9\u0646\u06cc\u062f:\n\n").append(AppConfig.appUrl);

        android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                "\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc \u0633\u062e\u0646\u0631\u0627\u0646\u06cc");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, mediaShareText.toString());
        // createChooser always shows the system picker rather than going to a remembered default
        // app.
        host.startActivity(android.content.Intent.createChooser(shareIntent,
                "\u067e\u06cc\u0634\u0646\u0647\u0627\u062f \u0633\u062e\u0646\u0631\u0627\u0646\u06cc \u0628\u0647 \u062f\u06cc\u06af\u0631\u0627\u0646"));
    }

    /** Collapses the follow FAB if it is open. */
    public void closeFab() {
        // Calling it again is harmless: when the FABs are already closed no animation runs, so
        // setSheetExpandedChrome can call it on every slide frame.
        if (fabOpen) {
            ViewAnimation.showOut(fabCategory, fabSpeaker, fabOccasion, fabLblOccasion, fabLblSpeaker, fabLblCategory);
            fabOpen = false;
        }
    }

    /** Whether the follow FAB is expanded. */
    public boolean isFabOpen() {
        return fabOpen;
    }

    /**
     * Returns the cover bitmap for the notification's large icon, or null until it
     * has loaded or when there is no cover.
     */
    public Bitmap getCoverBitmap() {
        // Written on the main thread by the posted commit in fetchNotificationArtAsync and cleared
        // by resetCoverArt.
        return coverBitmap;
    }

    /** Toggles a follow state; returns the new state, or null when there is nothing to follow. */
    public interface FollowToggle {
        /**
         * Invoked from the FAB click listener that bindFollowFab installs.
         */
        Boolean toggle();
    }

}
