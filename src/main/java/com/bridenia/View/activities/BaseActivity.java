/*
 * Supplies the shared shell for the app's portrait activities. setContentView wraps each page in a
 * vertical root that places a mini player strip above it, and pads that root from window insets.
 * topView and screenRootView are created only in setContentView, so a subclass must call it before
 * onResume, which refreshes the strip every time. Subclasses steer the padding by overriding the
 * three should… methods, which updateRootPadding reads on every inset pass. When the activity is
 * an AlbumActivity, its toolbar icon margins follow whether the strip is showing.
 */
package com.bridenia.View.activities;

import app.update.AppUtil;
import app.update.GraphicUtils;
import app.update.MediaUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bridenia.R;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.View.player.PlayerBase;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    /**
     * Stays null until setContentView runs; refreshRootWindowInsets checks for that.
     */
    LinearLayout screenRootView;
    protected View topView;
    /**
     * Mirrors topView's visibility. It is reset to false on every refresh and set true only when a
     * playing media item is found.
     */
    protected boolean isTopViewVisible;
    /**
     * Looked up the first time a refresh finds playing media. Until then updateSeekBar does
     * nothing.
     */
    private SeekBar seekBar;

    @Override
    public void attachBaseContext(Context newBase) {
        // The saved locale is applied before ViewPump wraps the context, so the wrapper is built
        // around the localized context.
        newBase = AppUtil.applySavedLocale(newBase);
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Lock orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);
    }

    /**
     * Returns whether root container bottom inset should be applied.
     */
    public boolean shouldApplyBottomInsetToRoot() {
        // MainActivity is the only activity whose root keeps its own existing bottom padding
        // instead of the system-bar bottom value.
        return !(this instanceof MainActivity);
    }

    /**
     * Returns whether root container should reserve space for IME visibility.
     * Disabled by default.
     */
    public boolean shouldApplyImeInsetToRoot() {
        return false;
    }

    /**
     * Returns whether the top system inset should be applied to page content,
     * which is the case when no action bar is showing.
     */
    public boolean shouldApplyTopInsetToContent() {
        ActionBar actionBar = getSupportActionBar();
        // True when there is no action bar or it is not showing. hasVisibleActionBar computes
        // the exact inverse.
        return actionBar == null || !actionBar.isShowing();
    }

    private void applyRootWindowInsets() {
        // The listener registered here recalculates the root padding on every inset pass it
        // receives.
        ViewCompat.setOnApplyWindowInsetsListener(screenRootView, this::onApplyRootWindowInsets);
        ViewCompat.requestApplyInsets(screenRootView);

        // Re-read the current root insets after this frame.
        screenRootView.post(this::updateRootPaddingFromScreenRoot);
    }

    /**
     * Pads the root, then returns the received insets object unchanged.
     */
    public WindowInsetsCompat onApplyRootWindowInsets(View view, WindowInsetsCompat windowInsets) {
        updateRootPadding(windowInsets, view);
        return windowInsets;
    }

    /**
     * Applies current safe-area and visible-bar insets without rebinding the already
     * registered root listener.
     */
    public void refreshRootWindowInsets() {
        // Before setContentView has run there is no root to pad, so the call does nothing.
        if (screenRootView == null) {
            return;
        }

        // Padding is applied at once and again on the next posted run, each time from
        // the root's current window insets. No second listener is registered.
        updateRootPadding(ViewCompat.getRootWindowInsets(screenRootView), screenRootView);
        screenRootView.post(this::refreshRootPadding);
    }

    void updateRootPaddingFromScreenRoot() {
        updateRootPadding(ViewCompat.getRootWindowInsets(screenRootView), screenRootView);
    }

    void refreshRootPadding() {
        updateRootPadding(ViewCompat.getRootWindowInsets(screenRootView), screenRootView);
    }

    /**
     * A null insets object falls back to Insets.NONE, and a null view is ignored.
     */
    private void updateRootPadding(@Nullable WindowInsetsCompat windowInsets, @Nullable View view) {
        if (view == null) {
            return;
        }

        Insets safe = windowInsets != null ? windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()) : Insets.NONE;

        // The bottom value starts from the system-bar inset, or from the view's own current bottom
        // padding when the activity opts out.
        int bottomPadding = shouldApplyBottomInsetToRoot()
                ? safe.bottom : view.getPaddingBottom();

        // Only honor IME insets when this activity explicitly enables them.
        if (shouldApplyImeInsetToRoot() && windowInsets != null) {
            // Example: a system-bar bottom of 48 and an IME bottom of 900 give 900. With the IME
            // hidden and its value at 0, the result stays 48.
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            bottomPadding = Math.max(bottomPadding, ime.bottom);
        }

        view.setPadding(
                safe.left,
                resolveTopPadding(safe),
                safe.right,
                bottomPadding
        );
    }

    /**
     * Top padding is chosen in this order: the system-bar top when the content should take it; 0
     * when no action bar shows; 0 when the app bar is missing or the content already starts below
     * it; otherwise the app bar's extent. Example: an app bar of height 168 ending at 168 over
     * content at top 0 gives 168. The same bar over content at top 168 gives 0.
     */
    private int resolveTopPadding(Insets safeInsets) {
        if (shouldApplyTopInsetToContent()) {
            return safeInsets.top;
        }

        if (!hasVisibleActionBar()) {
            return 0;
        }

        View appBarLayout = findViewById(R.id.app_bar_layout);
        View contentView = findViewById(android.R.id.content);
        if (appBarLayout == null) {
            return 0;
        }

        // Content already starts below the app bar
        if (contentView != null && contentView.getTop() >= appBarLayout.getBottom()) {
            return 0;
        }

        // Takes the larger of the height and the bottom edge. An app bar of height 168 shifted
        // down by 24 ends at 192, so 192 is used.
        return Math.max(appBarLayout.getHeight(), appBarLayout.getBottom());
    }

    private boolean hasVisibleActionBar() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null && actionBar.isShowing();
    }

    /**
     * Does nothing when the view is null or its layout params carry no margins. Reassigning the
     * params makes the view pick up the changed margin.
     */
    private static void setTopMarginOnly(@Nullable View view, int topMarginPx) {
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.topMargin = topMarginPx;
        view.setLayoutParams(lp);
    }

    private void updateAlbumToolbarIconTopMargins(boolean isTopViewVisible) {
        // Icons get an 8dp top margin while the strip is shown and 24dp while it is hidden,
        // converted to pixels by GraphicUtils.dpToPx.
        int targetMargin = GraphicUtils.dpToPx(isTopViewVisible ? 8 : 24);

        // The cast holds only for AlbumActivity, and every caller checks instanceof before calling
        // this method.
        AlbumActivity activity = (AlbumActivity) this;
        setTopMarginOnly(activity.backImg, targetMargin);
        setTopMarginOnly(activity.sortImg, targetMargin);
        setTopMarginOnly(activity.downloadAllImg, targetMargin);
        setTopMarginOnly(activity.cancelAllDownloadsImg, targetMargin);
    }

    @Override
    public void onResume() {
        // The strip is refreshed before super.onResume, so each return to the activity rebuilds it
        // from the currently playing media.
        showTopFloatingPlayerView();
        super.onResume();
    }

    public void setActionBarTitle(final String title) {
        // Null or empty titles are ignored. When a colon is present, only the text between the
        // first and second colons is kept: "Album:Talks" becomes "Talks", and "a:b:c" becomes "b".
        if (title != null && title.length() > 0) {
            String titleFinal = title;
            if (title.contains(":")) {
                titleFinal = title.split(":", -1)[1];
            }
            // The title is set only when an action bar exists.
            if (getSupportActionBar() != null) {
                GraphicUtils.setupToolbar(this, titleFinal);
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void setContentView(int layoutResID) {
        screenRootView = new LinearLayout(this);
        screenRootView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        screenRootView.setOrientation(LinearLayout.VERTICAL);
        // The root has a weight sum of 10 and the page receives the full weight of 10, so topView
        // sits above the page and the weights give the remaining height to the page.
        screenRootView.setWeightSum(10);

        topView = View.inflate(this, R.layout.layout_top_player_view, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        topView.setLayoutParams(params);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If no inflater service is returned, neither topView nor the page is added and the root
        // stays empty.
        if (inflater != null) {
            View initialView = inflater.inflate(layoutResID, null);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            params2.weight = 10;
            initialView.setLayoutParams(params2);

            // Adding topView first places the player strip above the page.
            screenRootView.addView(topView);
            screenRootView.addView(initialView);
        }
        // The toolbar is set up with no title and the locale is applied again before the root is
        // installed. Inset wiring comes after super.setContentView so the listener is attached to
        // the installed root.
        GraphicUtils.setupToolbar(this, null);
        AppUtil.applySavedLocale(this);
        super.setContentView(screenRootView);
        applyRootWindowInsets();
    }

    @SuppressLint("SetTextI18n")
    public void showTopFloatingPlayerView() {
        // Hiding the strip first means every early return leaves it hidden with the flag false.
        topView.setVisibility(View.GONE);
        isTopViewVisible = false;
        Media media = MediaUtil.getPlayingMedia(this);

        if (media == null || topView == null || isDestroyed()) {
            // Album icon margins are updated on the early return too, so they go back to 24dp when
            // nothing is playing.
            if (this instanceof AlbumActivity) {
                updateAlbumToolbarIconTopMargins(isTopViewVisible);
            }
            return;
        }

        topView.setVisibility(View.VISIBLE);
        isTopViewVisible = true;

        // On click action
        topView.setOnClickListener(v -> MediaUtil.openPlayer(this, media, MediaUtil.getPlayingState(this), false));

        View down = topView.findViewById(R.id.imgBtnDown);
        // The down button from the shared player layout is always hidden in this strip.
        down.setVisibility(View.GONE);

        // An image load failure is logged and reported, and the rest of the strip is still filled.
        try {
            ImageView imgView = topView.findViewById(R.id.thumbnailIV);
            String imageUri = MediaUtil.getMediaImageUrl(media);

            Glide.with(this)
                    .load(imageUri)
                    .centerCrop()
                    .placeholder(R.drawable.ic_movie)
                    .into(imgView);

        } catch (Exception e) {
            Log.e(TAG, "showTopFloatingPlayerView: ", e);
            AppUtil.reportException(e);
        }
        TextView tvTitle = topView.findViewById(R.id.lbl_title);
        tvTitle.setText(media.getTitle());

        tvTitle.setHorizontallyScrolling(true);
        tvTitle.setSelected(true);

        TextView tvSpeaker = topView.findViewById(R.id.lbl_speaker);
        if (media.getSpeaker() != null && media.getSpeaker().getSpeakerName() != null) {
            // The speaker is shown in bold as "Name -". The field is hidden when the speaker or
            // its name is missing.
            tvSpeaker.setText(String.format("%s -", media.getSpeaker().getSpeakerName()));
            tvSpeaker.setTypeface(tvSpeaker.getTypeface(), Typeface.BOLD);
            tvSpeaker.setVisibility(View.VISIBLE);
        } else {
            tvSpeaker.setVisibility(View.GONE);
        }

        // Close player button
        ImageButton btnClose = topView.findViewById(R.id.imgBtnClose);
        // Close stops the shared player if one exists, hides the strip, saves a playing state of
        // -1, -1, and restores the album icon margins.
        btnClose.setOnClickListener(new BaseClickListener(this, 0));

        // Play/Pause button
        ImageButton btnPlayPause = topView.findViewById(R.id.imgBtnPlayPause);
        // The icon reflects isPlaying only when a PlayerBase instance exists; otherwise the
        // layout's default icon stays.
        if (PlayerBase.getInstance() != null) {
            btnPlayPause.setImageResource(PlayerBase.getInstance().isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        }
        // With a player instance, a tap calls play() and then redraws the icon from isPlaying.
        // Without one, the full player is opened instead.
        btnPlayPause.setOnClickListener(new ActionClickListener(this, btnPlayPause, media, 0));

        // SeekBar setup
        if (seekBar == null) {
            seekBar = topView.findViewById(R.id.seekBar);
            seekBar.setVisibility(View.GONE); // Initially hidden
        }

        if (this instanceof AlbumActivity) {
            updateAlbumToolbarIconTopMargins(isTopViewVisible);
        }
    }

    void toggleTopFloatingPlayback(ImageButton btnPlayPause, Media media, View v) {
        if (PlayerBase.getInstance() != null) {
            PlayerBase.getInstance().play();
            btnPlayPause.setImageResource(PlayerBase.getInstance().isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
            return;
        }
        MediaUtil.openPlayer(this, media, MediaUtil.getPlayingState(this), false);
    }

    void hideTopFloatingPlayerView(View v) {
        if (PlayerBase.getInstance() != null) {
            PlayerBase.getInstance().stop();
        }
        topView.setVisibility(View.GONE);
        isTopViewVisible = false;
        MediaUtil.savePlayingState(this, -1, -1);

        if (this instanceof AlbumActivity) {
            updateAlbumToolbarIconTopMargins(false);
        }
    }

    // Method to update SeekBar progress
    public void updateSeekBar(int progress) {
        // Accepts 0 to 100 and sets primary and secondary progress to the same value. Example: 0
        // sets the progress but does not reveal a hidden bar, and 40 shows it. -1 or 101 hide the
        // bar and leave its progress untouched.
        if (seekBar != null && progress >= 0 && progress <= 100) {
            seekBar.setProgress(progress);
            seekBar.setSecondaryProgress(progress);
            if (seekBar.getVisibility() != View.VISIBLE && progress > 0) {
                seekBar.setVisibility(View.VISIBLE);
            }
        } else if (seekBar != null) {
            seekBar.setVisibility(View.GONE);
        }
    }
}
