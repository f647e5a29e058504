/*
 * Shows one album's details and track list. onCreate looks up the album record for the integer
 * extra "album" in the default Realm, keeps the Album built from it, fills the header views, sets
 * up the action button and attaches a MediaInfoListAdapter to the RecyclerView. The album id sets
 * the button's role: ids in the user track-list range make it a delete action that removes the
 * Realm records after a confirmation dialog, lower ids toggle a like, and higher ids hide it.
 * Click lambdas go through static helpers to private Impl methods. A sort order comes back through
 * the Sortable interface and is passed to the adapter, which is also redrawn on every resume.
 */
package com.bridenia.View.activities;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.update.AppConfig;
import app.update.AppUtil;
import app.update.DigitNormalizer;
import app.update.GraphicUtils;
import app.update.Sortable;
import app.update.SortType;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.R;
import com.bridenia.View.adapter.MediaInfoListAdapter;
import com.bridenia.View.dialog.SortTrackDialog;
import com.bridenia.View.misc.TrackClickListener;

import io.realm.Realm;

/**
 * Implements Sortable so the current order can be read through getSortType and a new one pushed in
 * through sortObject.
 */
public class AlbumActivity extends BaseActivity implements Sortable {

    private static final String TAG = "AlbumActivity";
    ImageView backImg;
    ImageView downloadAllImg;
    ImageView cancelAllDownloadsImg;
    ImageView sortImg;
    private TextView tvLikeCnt;
    private RecyclerView rvAlbum;
    private MediaInfoListAdapter mediaInfoListAdapter;
    /**
     * Starts as None, is handed to the adapter when it is built, and is replaced by sortObject.
     */
    private SortType sortType = SortType.None;
    /**
     * Stays null when no record matches the Intent's id or the Realm lookup throws; onCreate then
     * skips all album setup and never creates the adapter, which is why the click handlers and
     * onResume check for it.
     */
    private Album album;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the activity; it is used only to delay mHideRunnable.
     */
    private final Handler mHideHandler = new Handler();

    /**
     * Kept in a field so onPostCreate can remove a pending copy before posting it again.
     */
    private final Runnable mHideRunnable = () -> hideActionBar(this);

    /**
     * Runs from mHideRunnable about 100 ms after onPostCreate; the action bar call is skipped when
     * there is no action bar, but the root window insets are always refreshed.
     */
    private void hideActionBarImpl() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        refreshRootWindowInsets();
    }

    private void backClickImpl(View v) {
        super.onBackPressed();
    }

    private void sortClickImpl(View v) {
        SortTrackDialog.show(this, this);
    }

    /**
     * Does nothing until the adapter exists, that is, when the album failed to load.
     */
    private void downloadAllClickImpl(View v) {
        if (mediaInfoListAdapter != null)
            mediaInfoListAdapter.downloadAllAccessible();
    }

    private void cancelAllDownloadsClickImpl(View v) {
        if (mediaInfoListAdapter != null)
            mediaInfoListAdapter.cancelAllDownloads();
    }

    /**
     * Runs inside the async transaction, so both deletes commit together. The album record is
     * matched by id but the track list by the album's title; only the first match of each is
     * deleted, and a missing record of either kind is skipped.
     */
    private void deleteAlbumFromRealmImpl(Realm realm) {
        AlbumRO album_ = realm.where(AlbumRO.class)
                .equalTo("id", album.getId())
                .findFirst();
        if (album_ != null) album_.deleteFromRealm();

        TrackListRO trackList_ = realm.where(TrackListRO.class)
                .equalTo("title", album.getTitle())
                .findFirst();
        if (trackList_ != null) trackList_.deleteFromRealm();
    }

    /**
     * executeTransactionAsync returns at once, so the action log call and the back navigation do
     * not wait for the deletion. An exception from opening the Realm or queuing the transaction is
     * logged and reported, and the method still goes back.
     */
    private void removeTrackListConfirmedImpl(DialogInterface dialogInterface, int selectedButton) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransactionAsync(transactionRealm -> deleteAlbumFromRealm(this, transactionRealm));
        } catch (Exception ex) {
            Log.e(TAG, "remove-user-track-list (" + album.getTitle() + "): ", ex);
            AppUtil.reportException(ex);
        }
        TrackListRO.AddTrackListsToActionLog();
        super.onBackPressed();
    }

    /**
     * Uses the same id test as onCreate, so each click matches the label shown. With an example
     * base of 1000 and a range of 500, ids 1000 to 1500 inclusive open the delete dialog, 999
     * toggles the like, and 1501 does nothing.
     */
    private void likeButtonClickImpl(ExtendedFloatingActionButton fab, View v) {
        if (album.getId() >= BaseInfoParser.userTrackListAlbumsBaseId && album.getId() <= BaseInfoParser.userTrackListAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange) {
            // The title and message are written into the builder's parameter object, and the
            // message includes the album title; the positive choice calls
            // onRemoveTrackListConfirmed.
            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this, 0);
            dialogBuilder.setTitle("حذف لیست پخش");
            dialogBuilder.setMessage("آیا مایل هستید لیست پخش '" + album.getTitle() + "' حذف شود؟");
            dialogBuilder.setPositiveButton("بله", (dialogInterface, selectedButton) -> onRemoveTrackListConfirmed(this, dialogInterface, selectedButton));
            dialogBuilder.setNegativeButton("خیر", null);
            dialogBuilder.show();
        } else if (album.getId() < BaseInfoParser.userTrackListAlbumsBaseId) {
            // A null result leaves the button and the count untouched; true or false picks the
            // same icon, text and tint pairs that onCreate uses.
            Boolean isLike = AlbumRO.like(album);
            if (isLike != null) {
                fab.setIconResource(isLike ? R.drawable.ic_follow : R.drawable.ic_unfollow);
                fab.setText(isLike ? "دنبال شده" : "دنبال کردن");
                fab.setBackgroundTintList(ContextCompat.getColorStateList(this, isLike ? R.color.green : R.color.colorPrimary));
                // The label is rebuilt from album.getFavoriteCount(), so it shows whatever count
                // the album object holds after AlbumRO.like.
                tvLikeCnt.setText(DigitNormalizer.normalize("      مورد علاقه " + album.getFavoriteCount() + " نفر"));
            }
        }
    }

    /**
     * Static entry points that take the activity explicitly. The lambdas in onCreate and in the
     * dialog call these, and each one forwards to the matching private Impl method.
     */
    public static void onBackClick(AlbumActivity activity, View v) {
        activity.backClickImpl(v);
    }

    public static void onLikeButtonClick(AlbumActivity activity, ExtendedFloatingActionButton fab, View v) {
        activity.likeButtonClickImpl(fab, v);
    }

    public static void onSortClick(AlbumActivity activity, View v) {
        activity.sortClickImpl(v);
    }

    public static void onDownloadAllClick(AlbumActivity activity, View v) {
        activity.downloadAllClickImpl(v);
    }

    public static void onRemoveTrackListConfirmed(AlbumActivity activity, DialogInterface dialogInterface, int selectedButton) {
        activity.removeTrackListConfirmedImpl(dialogInterface, selectedButton);
    }

    public static void onCancelAllDownloadsClick(AlbumActivity activity, View v) {
        activity.cancelAllDownloadsClickImpl(v);
    }

    /**
     * Gets the Realm of the async transaction, not an instance opened on the UI thread.
     */
    public static void deleteAlbumFromRealm(AlbumActivity activity, Realm realm) {
        activity.deleteAlbumFromRealmImpl(realm);
    }

    public static void hideActionBar(AlbumActivity activity) {
        activity.hideActionBarImpl();
    }

    @Override
    public SortType getSortType() {
        return sortType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CollapsingToolbarLayout collapsingToolbarLayout;
        ExtendedFloatingActionButton fab;
        // The Realm is closed at the end of this block, so only the Album returned by
        // getAlbumObject is kept. A missing extra gives id 0.
        try (Realm realm = Realm.getDefaultInstance()) {
            int albumId = getIntent().getIntExtra("album", 0);
            AlbumRO album_ = realm.where(AlbumRO.class)
                    .equalTo("id", albumId)
                    .findFirst();
            if (album_ != null)
                album = album_.getAlbumObject();
        } catch (Exception ex) {
            Log.e(TAG, "onCreate: ", ex);
            AppUtil.reportException(ex);
            album = null;
        }

        // Runs before setContentView and sets a title only when the "title" extra is non-empty.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String title = getIntent().getStringExtra("title");
            if (title != null && title.length() > 0) actionBar.setTitle(title);
        }

        // The four icon listeners below are attached whether or not the album loaded.
        setContentView(R.layout.activity_album);

        backImg = findViewById(R.id.album_backImg);
        backImg.setOnClickListener(v -> onBackClick(this, v));

        sortImg = findViewById(R.id.album_sort_img);
        sortImg.setOnClickListener(v -> onSortClick(this, v));

        downloadAllImg = findViewById(R.id.album_download_all_img);
        downloadAllImg.setOnClickListener(v -> onDownloadAllClick(this, v));

        cancelAllDownloadsImg = findViewById(R.id.album_cancel_downloads_img);
        cancelAllDownloadsImg.setOnClickListener(v -> onCancelAllDownloadsClick(this, v));

        // Everything from here on needs the album; without it the layout keeps its defaults and no
        // adapter is created.
        if (album != null) {
            fab = findViewById(R.id.album_like_button);
            fab.setOnClickListener(v -> onLikeButtonClick(this, fab, v));
            fab.setVisibility(View.VISIBLE);

            // The range is inclusive at both ends, from userTrackListAlbumsBaseId to that base
            // plus virtualAlbumsIdRange.
            if (album.getId() >= BaseInfoParser.userTrackListAlbumsBaseId && album.getId() <= BaseInfoParser.userTrackListAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange) {
                fab.setIconResource(R.drawable.ic_delete_list);
                fab.setText("حذف لیست");
                fab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorPrimary));
            } else if (album.getId() < BaseInfoParser.userTrackListAlbumsBaseId) {
                fab.setIconResource(album.isLikeByCurrentUser() ? R.drawable.ic_follow : R.drawable.ic_unfollow);
                fab.setText(album.isLikeByCurrentUser() ? "دنبال شده" : "دنبال کردن");
                fab.setBackgroundTintList(ContextCompat.getColorStateList(this, album.isLikeByCurrentUser() ? R.color.green : R.color.colorPrimary));
            } else
                fab.setVisibility(View.GONE);

            // On animation end, this listener and the shrink one below rewrite the button's
            // margin params. This one sets a 32dp height, a negative 20dp end margin and no top
            // margin; the other sets a 15dp end margin and a 20dp top margin at the same height.
            fab.addOnExtendAnimationListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    ViewGroup.MarginLayoutParams fabParams = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();

                    fabParams.height = GraphicUtils.dpToPx(32);
                    fabParams.setMarginEnd(-GraphicUtils.dpToPx(20));
                    fabParams.topMargin = 0;
                    fab.setLayoutParams(fabParams);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationStart(Animator animator) {

                }
            });
            fab.addOnShrinkAnimationListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    ViewGroup.MarginLayoutParams fabParams = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
                    fabParams.setMarginEnd(GraphicUtils.dpToPx(15));
                    fabParams.topMargin = GraphicUtils.dpToPx(20);
                    fabParams.height = GraphicUtils.dpToPx(32);
                    fab.setLayoutParams(fabParams);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationStart(Animator animator) {
                }
            });

            ImageView imvBlurredBackground = findViewById(R.id.album_background_img);
            ImageView imvAlbum = findViewById(R.id.album_img);

            // A url that is null, or the text null in any letter case, counts as missing. In that
            // case both images show the same built-in resource and the album image is fixed at
            // 200dp wide. Otherwise both views load AppConfig.baseUrl plus the stored path.
            if (album.getImageUrl() != null && !album.getImageUrl().toLowerCase().equals("null")) {
                Glide.with(this)
                        .load(AppConfig.baseUrl + album.getImageUrl())
                        .into(imvAlbum);

                Glide.with(this)
                        .load(AppConfig.baseUrl + album.getImageUrl())
                        .into(imvBlurredBackground);

                imvAlbum.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imvAlbum.setImageResource(R.drawable.default_cover);
                ViewGroup.LayoutParams layoutParams = imvAlbum.getLayoutParams();
                layoutParams.width = GraphicUtils.dpToPx(200);
                imvAlbum.setLayoutParams(layoutParams);

                imvBlurredBackground.setImageResource(R.drawable.default_cover);
            }

            TextView tvTitle = findViewById(R.id.tv_title);
            // The title is set and made bold only when it is non-empty; otherwise the layout's
            // text stays.
            if (album.getTitle() != null && album.getTitle().length() > 0) {
                tvTitle.setText(album.getTitle());
                tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
            }

            TextView tvDescription = findViewById(R.id.tv_description);
            // Without a description its line is removed, and the title gets 32dp side margins and
            // a 35dp bottom margin. The margins are applied only when the title's params support
            // margins.
            if (album.getDescription() != null && album.getDescription().length() > 0) {
                tvDescription.setVisibility(View.VISIBLE);
                tvDescription.setText(album.getDescription());
                tvDescription.setHorizontallyScrolling(true);
                tvDescription.setSelected(true);
            } else {
                tvDescription.setVisibility(View.GONE);

                int fabMarginStart = GraphicUtils.dpToPx(32);
                int fabMarginEnd = GraphicUtils.dpToPx(32);
                int marginBottom = GraphicUtils.dpToPx(35);

                if (tvTitle.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tvTitle.getLayoutParams();
                    layoutParams.setMargins(fabMarginStart, 0, fabMarginEnd, marginBottom);
                    tvTitle.requestLayout();
                }
            }

            tvLikeCnt = findViewById(R.id.tv_like_cnt);

            // The stored count already includes the current user's like (AlbumRO.like moves it by
            // one), so it is shown as stored, the same as after a tap.
            int favCount = album.getFavoriteCount();
            tvLikeCnt.setText(DigitNormalizer.normalize("     مورد علاقه " + favCount + " نفر"));

            collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.albumToolbarLayout);
            if (album.getTitle() != null && album.getTitle().length() > 0)
                collapsingToolbarLayout.setTitle(album.getTitle());

            rvAlbum = findViewById(R.id.rv_album);
            rvAlbum.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            // The adapter gets the current sortType, and the cancel-downloads icon is passed to it
            // through setCancelAllDownloadsButton.
            mediaInfoListAdapter = new MediaInfoListAdapter(this, album, new TrackClickListener(this), sortType);
            mediaInfoListAdapter.setCancelAllDownloadsButton(cancelAllDownloadsImg);
            rvAlbum.setAdapter(mediaInfoListAdapter);

            // Logged only when the album loaded, with the album title appended to the page label.
            ActionLogRO.AddOpenPageLog(20, "آلبوم:" + album.getTitle());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent == null) {
                throw new IllegalArgumentException("Activity " +
                        getClass().getSimpleName() +
                        " does not have a parent activity name specified." +
                        " (Did you forget to add the android.support.PARENT_ACTIVITY <meta-data> " +
                        " element in your manifest?)");
            }
            navigateUpTo(upIntent);
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Apply the exit transition when the activity is closing.
        if (isFinishing())
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hide the action bar shortly after the activity has been created.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, 100);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws every row on each resume, but only when the adapter exists and is attached to
        // the RecyclerView.
        if (mediaInfoListAdapter != null) {
            if (rvAlbum.getAdapter() != null)
                mediaInfoListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void sortObject(SortType sortType) {
        // Stored even when no album loaded, so getSortType still reports it; the adapter re-sorts
        // and redraws only when it exists.
        this.sortType = sortType;
        if (album != null) {
            if (mediaInfoListAdapter != null) {
                mediaInfoListAdapter.sort(sortType);
                mediaInfoListAdapter.notifyDataSetChanged();
            }
        }
    }
}
