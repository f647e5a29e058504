/*
 * Hosts the shared player screen that concrete players extend: onCreate reads the media and album
 * from the intent, starts audio routing, binds views and then the screen binder, and loadObjEvent
 * fills those views for the current track. Track changes fan out to three helpers built with this
 * activity (notifications, Realm-backed metadata, cover/screen state), which all rely on the
 * fields set here. Album navigation wraps around and skips entries the user cannot access or that
 * are live. The settings object and current media id are static, so they are shared by every
 * player instance and survive between them.
 */
package com.bridenia.View.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.bridenia.R;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.SettingsDto;
import com.bridenia.DataModel.RealmDTO.MediaRO;

import app.update.AppUtil;
import app.update.GraphicUtils;
import app.update.MediaUtil;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public abstract class PlayerBase extends AppCompatActivity implements IPlayer {

    /**
     * Delay before the action bar is hidden after creation.
     */
    private static final long ACTION_BAR_HIDE_DELAY_MS = 100L;

    /**
     * Static and starting at -1, so it keeps the last played media id across player instances
     * until a new intent carries media.
     */
    protected static int curMediaId = -1;
    public static Notification notification;
    public Album album;
    protected Media media;
    /**
     * Shared by all instances; it is loaded lazily in loadObjEvent and replaced in onResume
     * whenever a newer copy is read.
     */
    protected static SettingsDto settingsDto;

    private final PlayerNotificationHelper notifications = new PlayerNotificationHelper(this);
    private final PlayerMetadataBinder metadata = new PlayerMetadataBinder(this);
    private final PlayerScreenBinder screen = new PlayerScreenBinder(this);
    /**
     * Built in onCreate rather than at field init because it needs the activity, so it is null
     * until then; ensureMediaAudioRoute and onDestroy check for that.
     */
    private PlayerAudioRouter audioRouter;

    private final android.os.Handler hideActionBarHandler = new android.os.Handler();
    /**
     * Reused as a single runnable so onPostCreate can cancel any earlier post before scheduling it
     * again.
     */
    private final Runnable hideActionBarRunnable = new PlayerDelayedTask(this, 1);

    @SuppressLint("StaticFieldLeak")
    protected static PlayerBase instance;

    protected View parentLayout;
    protected TextView mediaTitle;
    protected TextView speakerName;
    protected TextView categoryName;
    protected TextView occasionName;
    protected ImageView imageView;
    protected ImageView blurCover;
    protected ImageView prev;
    protected ImageView pause;
    protected ImageView next;
    protected TextView curTime;
    protected TextView totTime;
    protected SeekBar mSeekBar;
    protected ImageView fastForward;
    protected ImageView fastRewind;
    protected ImageView imgDlCnt;
    protected TextView dlCnt;
    protected TextView playCnt;
    protected TextView likeCnt;
    protected ProgressBar downloadProgressBar;
    protected ProgressBar downloadProgressBar2;
    protected ImageView downloadRetryBtn;
    protected LinearLayout notifLayout;
    protected LinearLayout usrFeedBtnLayout;
    protected LinearLayout mediaInfoBtnLayout;
    protected TextView notif;

    public static PlayerBase getInstance() {
        return instance;
    }

    public static void hideSupportActionBar(PlayerBase player) {
        player.handleHideActionBar();
    }

    public static void onPrevClick(PlayerBase player, View v) {
        player.handlePrevClick(v);
    }

    public static void onNextClick(PlayerBase player, View v) {
        player.handleNextClick(v);
    }

    public static void onFastRewindClick(PlayerBase player, View v) {
        player.handleFastRewindClick(v);
    }

    public static void onFastForwardClick(PlayerBase player, View v) {
        player.handleFastForwardClick(v);
    }

    private void handleHideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private void handlePrevClick(View v) {
        prevPlay();
    }

    private void handleNextClick(View v) {
        nextPlay();
    }

    private void handleFastRewindClick(View v) {
        fastRewindPlay();
    }

    private void handleFastForwardClick(View v) {
        fastForwardPlay();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation and decor-fit are set before super.onCreate, and system bars are configured
        // both before and after the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        AppUtil.configureSystemBars(this);
        super.onCreate(savedInstanceState);

        setContentView(com.bridenia.R.layout.activity_player);
        AppUtil.configureSystemBars(this);

        // Notifications are set up before the intent is read; audio routing starts before views
        // exist, and bindViews must run before the screen binder, which works on those views.
        notifications.onCreate();
        readIntentExtras();
        audioRouter = new PlayerAudioRouter(this, this);
        audioRouter.start();

        bindViews();
        screen.bindLayout();
    }

    private void readIntentExtras() {
        // A missing "media" extra leaves media null, which later makes loadObjEvent stop after
        // wiring the controls.
        media = (Media) getIntent().getSerializableExtra("media");
        if (media != null) {
            curMediaId = media.getId();
            // A negative album id means the media has no album here, so the fallback below is
            // used.
            int albumId = MediaRO.GetAlbumIdByMediaId(media.getId());
            if (albumId >= 0) {
                album = MediaUtil.findAlbumById(albumId);
            }
        }
        if (album == null) {
            // Fallback: the "album" int extra, defaulting to 0; album can still end up null if no
            // album matches, which hides prev/next.
            album = MediaUtil.findAlbumById(getIntent().getIntExtra("album", 0));
        }
    }

    private void bindViews() {
        parentLayout = findViewById(com.bridenia.R.id.parentLayout);
        mediaTitle = findViewById(com.bridenia.R.id.mediaTitle);
        speakerName = findViewById(com.bridenia.R.id.speakerName);
        categoryName = findViewById(com.bridenia.R.id.categoryName);
        occasionName = findViewById(com.bridenia.R.id.occasionName);
        imageView = findViewById(com.bridenia.R.id.imageView);
        blurCover = findViewById(com.bridenia.R.id.blurCover);
        mSeekBar = findViewById(com.bridenia.R.id.seekBar);
        curTime = findViewById(com.bridenia.R.id.curTime);
        totTime = findViewById(com.bridenia.R.id.totTime);
        pause = findViewById(com.bridenia.R.id.pause);
        prev = findViewById(com.bridenia.R.id.prev);
        next = findViewById(com.bridenia.R.id.next);
        fastForward = findViewById(com.bridenia.R.id.fastForward);
        fastRewind = findViewById(com.bridenia.R.id.fastRewind);
        imgDlCnt = findViewById(com.bridenia.R.id.imgDlCnt);
        dlCnt = findViewById(com.bridenia.R.id.dlCnt);
        playCnt = findViewById(com.bridenia.R.id.playCnt);
        likeCnt = findViewById(com.bridenia.R.id.likeCnt);
        downloadProgressBar = findViewById(com.bridenia.R.id.downloadProgressBar);
        downloadProgressBar2 = findViewById(com.bridenia.R.id.downloadProgressBar2);
        downloadRetryBtn = findViewById(com.bridenia.R.id.downloadRetryBtn);
        notif = findViewById(com.bridenia.R.id.notif);
        notifLayout = findViewById(com.bridenia.R.id.notifLayout);
        usrFeedBtnLayout = findViewById(com.bridenia.R.id.usrFeedBtnLayout);
        mediaInfoBtnLayout = findViewById(com.bridenia.R.id.mediaInfoBtnLayout);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Removing first means repeated onPostCreate calls never stack up more than one hide.
        hideActionBarHandler.removeCallbacks(hideActionBarRunnable);
        hideActionBarHandler.postDelayed(hideActionBarRunnable, ACTION_BAR_HIDE_DELAY_MS);
    }

    @SuppressLint("SetTextI18n")
    public void loadObjEvent() {
        if (settingsDto == null)
            settingsDto = SettingsDto.getSetting(this);

        // Controls are wired and reset even with no media; only the track-specific binding below
        // is skipped.
        wireTransportControls();
        if (media == null)
            return;

        screen.resetCoverArt();
        notifications.onTrackChanged();
        // Metadata is reset and reloaded from Realm before bindLabels so the labels never show the
        // previous track's values.
        metadata.reset();
        metadata.refreshFromRealm();

        mediaTitle.setText(media.getTitle());
        mediaTitle.setHorizontallyScrolling(true);
        mediaTitle.setSelected(true);
        downloadProgressBar.setVisibility(View.GONE);
        downloadProgressBar2.setVisibility(View.GONE);
        // The notice row stays in the layout but invisible unless the media carries a non-empty
        // notification text.
        notifLayout.setVisibility(View.INVISIBLE);
        if (media.getNotification() != null && !media.getNotification().isEmpty()) {
            notifLayout.setVisibility(View.VISIBLE);
            notif.setText(media.getNotification());
            notif.setMovementMethod(new ScrollingMovementMethod());
        }

        metadata.bindLabels();
        metadata.scheduleRefreshIfNeeded();
        // Counts are shown as the number followed by a fixed label suffix.
        dlCnt.setText(media.getDownloadCount() + " دانلود");
        playCnt.setText(media.getPlayCount() + " پخش");
        likeCnt.setText(media.getFavoriteCount() + " مورد پسند");

        screen.bindTrack();
    }

    /**
     * Linear search by media id; returns 0 both for the first item and when media, album or a
     * match is missing, so callers cannot tell these apart.
     */
    public int getCurrentMediaPosition() {
        if (media != null && album != null) {
            for (int i = 0; i < album.getMediaList().size(); i++) {
                if (media.getId() == album.getMediaList().get(i).getId()) {
                    return i;
                }
            }
        }
        return 0;
    }

    public int getNextMediaPosition(int currentPosition) {
        return findAccessiblePosition(currentPosition, true);
    }

    public int getPreviousMediaPosition(int currentPosition) {
        return findAccessiblePosition(currentPosition, false);
    }

    // Steps through the album, wrapping around, skipping live and inaccessible media.
    private int findAccessiblePosition(int fromPosition, boolean forward) {
        int position = fromPosition;
        // With no media, no album, or one item or fewer there is nothing to step to, so the start
        // position comes back unchanged.
        if (media == null || album == null || album.getMediaList().size() <= 1)
            return position;

        int size = album.getMediaList().size();
        // At most size steps are taken, so every other entry is tried once; if none qualifies, the
        // loop ends back on fromPosition (size 4 forward from 3: 0, 1, 2, 3).
        for (int offset = 0; offset < size; offset++) {
            if (forward) {
                position = (position + 1) % size;
            } else if (position == 0) {
                position = size - 1;
            } else {
                position--;
            }
            Media candidate = album.getMediaList().get(position);
            if (MediaUtil.canAccessMedia(this, candidate) && !candidate.isLive())
                return position;
        }
        return position;
    }

    public void forceUpdateNotificationProgress() {
        notifications.updateProgress(true);
    }

    public void updateNotificationProgress() {
        notifications.updateProgress(false);
    }

    public void closeNotification() {
        notifications.close();
    }

    public Bitmap getImageBitmap() {
        return screen.getCoverBitmap();
    }

    public void sendOnChannel(Media media) {
        notifications.sendOnChannel(media, true);
    }

    @Override
    public void onResume() {
        SettingsDto currentSettings = SettingsDto.getSetting(this);
        // Only a real change in settings re-applies seek-button visibility and re-sends the
        // notification; otherwise the fresh copy is just stored.
        if (currentSettings != null && !currentSettings.isEqual(settingsDto)) {
            settingsDto = currentSettings;
            applySeekButtonVisibility();
            sendOnChannel(media);
        } else if (currentSettings != null) {
            settingsDto = currentSettings;
        }

        // Metadata is re-read on every resume so counts changed on other screens are shown.
        if (media != null) {
            metadata.refreshFromRealm();
            metadata.bindLabels();
            metadata.scheduleRefreshIfNeeded();
        }

        // audioRouter is used without a null check here, relying on onCreate having created it
        // before any resume.
        audioRouter.ensureMediaRoute();
        super.onResume();
    }

    public void ensureMediaAudioRoute() {
        if (audioRouter != null)
            audioRouter.ensureMediaRoute();
    }

    @Override
    public void onBackPressed() {
        // An open floating menu is closed first, and the back press goes no further.
        if (screen.isFabOpen()) {
            screen.closeFab();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void finish() {
        int sdk = android.os.Build.VERSION.SDK_INT;
        // On API 34 and up the close transition is set with overrideActivityTransition first; on
        // older versions the pending-transition override must come after super.finish().
        if (sdk >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.player_close_enter, R.anim.player_close_exit);
        }
        super.finish();
        if (sdk < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.player_close_enter, R.anim.player_close_exit);
        }
    }

    @Override
    public void onDestroy() {
        // Metadata loading is cancelled and the proximity sensor stopped before the activity is
        // torn down; audio focus is given up only after super.onDestroy().
        metadata.cancel();
        if (audioRouter != null) {
            audioRouter.stopProximitySensor();
        }
        notifications.release();
        super.onDestroy();
        if (audioRouter != null) {
            audioRouter.releaseAudioFocus();
        }
    }

    private void wireTransportControls() {
        // The integer passed with each listener tells apart prev (0), next (1), rewind (2) and
        // forward (3).
        prev.setOnClickListener(new PlayerBaseClickListener(this, 0));
        next.setOnClickListener(new PlayerBaseClickListener(this, 1));
        fastRewind.setOnClickListener(new PlayerBaseClickListener(this, 2));
        fastForward.setOnClickListener(new PlayerBaseClickListener(this, 3));
        // The seek bar starts at 0 for each newly loaded track.
        mSeekBar.setProgress(0);
        applySeekButtonVisibility();

        boolean hasAlbum = album != null;
        prev.setVisibility(hasAlbum ? View.VISIBLE : View.GONE);
        next.setVisibility(hasAlbum ? View.VISIBLE : View.GONE);

        // Without an album, prev/next are hidden and the seek buttons sit further in: 50 dp
        // instead of 20 dp, turned into pixels for the margins.
        int gapDp = hasAlbum ? 20 : 50;
        int gapPx = GraphicUtils.dpToPx(gapDp);
        // The layout params are cast to MarginLayoutParams, so these buttons must sit in a parent
        // that produces that type.
        ViewGroup.MarginLayoutParams forward = (ViewGroup.MarginLayoutParams) fastForward.getLayoutParams();
        forward.setMarginEnd(gapPx);
        fastForward.setLayoutParams(forward);
        ViewGroup.MarginLayoutParams rewind = (ViewGroup.MarginLayoutParams) fastRewind.getLayoutParams();
        rewind.setMarginStart(gapPx);
        fastRewind.setLayoutParams(rewind);
    }

    private void applySeekButtonVisibility() {
        // Requires settingsDto to be loaded already; a null value would fail here.
        int visibility = settingsDto.isShowSeekingBtnInPlayer() ? View.VISIBLE : View.GONE;
        fastRewind.setVisibility(visibility);
        fastForward.setVisibility(visibility);
    }
}
