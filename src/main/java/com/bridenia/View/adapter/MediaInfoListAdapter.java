/*
 * A RecyclerView adapter that lists an album's media rows, shows each row's access, open-state and
 * download state, and starts, tracks, retries and cancels file downloads into the proxy cache.
 * Downloads are kept in static maps keyed by media id, so they outlive any one adapter instance.
 * bindDownloadState reads these maps to draw a row, enqueueDownload adds to them, and
 * progressDownload updates or clears them on the UI thread. Retries are delayed through
 * mainHandler, and an optional cancel-all button is shown only while a media id of this adapter's
 * list is still queued.
 */
package com.bridenia.View.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.update.AppConfig;
import app.update.AppUtil;
import app.update.FileDownloadTask;
import app.update.MediaUtil;
import app.update.ProxyCacheFactory;
import app.update.SortType;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.bridenia.R;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.SettingsDto;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.View.activities.SalesPlanActivity;
import com.bridenia.View.misc.OnItemClickListener;
import com.bridenia.View.player.PlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaInfoListAdapter extends RecyclerView.Adapter<MediaInfoListAdapter.TrackViewHolder> {

    final Activity context;
    private final Album album;
    private final OnItemClickListener.OnItemClickCallback onItemClickCallback;
    /**
     * Keeps the Wi-Fi warning dialog so that its button lambda can dismiss it. The field is
     * assigned before any click can run the lambda.
     */
    AlertDialog alertWifiDownload;
    private View cancelAllDownloadsButton;
    /**
     * This is a private copy of the album's media list, so sorting it never reorders the album's
     * own list. Positions in it are the adapter positions used by indexOfMedia and
     * notifyItemChanged.
     */
    private List<Media> list;
    /**
     * Set only while the adapter is attached. findHolderForMedia returns null when this is null,
     * and downloadAllAccessible then anchors its snackbar on the activity's content view instead.
     */
    private RecyclerView recyclerView;
    /**
     * Runs delayed retry callbacks on the main looper, the same thread that reads and writes the
     * static maps.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * With a limit of 1, a media id gets one automatic retry. A second failure in a row clears its
     * counter and shows an error toast.
     */
    private static final int MAX_ALBUM_DOWNLOAD_FAIL_RETRIES = 1;

    /**
     * Maps a media id to its running task and is shared by every adapter instance. An id is
     * present here only while its download runs, so membership alone means "downloading".
     */
    private static final HashMap<Integer, FileDownloadTask> currentDownloadQueue = new HashMap<>();
    /**
     * Holds the last reported percent per queued media id. It is seeded with 0 on enqueue and
     * removed when a download finishes, fails or is cancelled.
     */
    private static final HashMap<Integer, Integer> downloadProgressMap = new HashMap<>();
    /**
     * Counts automatic retries per media id. It is cleared on success, and also when the retry
     * limit is reached.
     */
    private static final HashMap<Integer, Integer> downloadFailRetryMap = new HashMap<>();

    /**
     * When sortType is SortType.None the list keeps the album's order. Otherwise it is sorted once
     * before the first bind.
     */
    public MediaInfoListAdapter(Activity context, Album album, OnItemClickListener.OnItemClickCallback onItemClickCallback, SortType sortType) {
        this.context = context;
        this.album = album;
        this.list = new ArrayList<>(album.getMediaList());
        if (sortType != SortType.None) {
            AppUtil.sortByComparator(this.list, sortType);
        }
        this.onItemClickCallback = onItemClickCallback;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null;
        }
    }

    /**
     * Sorts the list in place but does not notify the adapter. Rows keep their old bindings until
     * the caller notifies a change.
     */
    public void sort(SortType sortType) {
        AppUtil.sortByComparator(list, sortType);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackViewHolder holder, int position) {
        // Each row's Media is read again through MediaRO by id rather than taken from the list, so
        // its flags and counters are current. If the lookup returns null, the method returns
        // without binding.
        Media media = MediaRO.getMedia(list.get(position).getId());

        if (media == null){
            return;
        }
        Glide.with(context.getBaseContext())
                .load(MediaUtil.getMediaImageUrl(media))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .centerCrop()
                .placeholder(R.drawable.default_track_cover)
                .into(holder.imageView);

        // Live media hide the property area, so its download and cancel button cannot be reached
        // for them.
        if (media.isLive()) {
            holder.trackPropLayout.setVisibility(View.GONE);
        } else {
            holder.trackPropLayout.setVisibility(View.VISIBLE);
        }
        holder.trackPropLayout.setOnClickListener(v -> onItemButtonClick(media, holder, v));
        bindDownloadState(holder, media.getId());

        if (MediaUtil.canAccessMedia(context, media)) {
            holder.mediaLockImg.setVisibility(View.GONE);
            // The credit icon shows only for media the user can access that are not free and have
            // an open state of 0 or below. For example, a paid item with open state 1 hides it.
            holder.mediaReduceCredit.setVisibility(media.getIsFree() || media.getOpenState() > 0 ? View.GONE : View.VISIBLE);
        } else {
            holder.mediaLockImg.setVisibility(View.VISIBLE);
            holder.mediaReduceCredit.setVisibility(View.GONE);
        }

        // Open state 1 shows a single check and 2 a double check. Any other value hides both.
        if (media.getOpenState() == 1) {
            holder.mediaCheck.setVisibility(View.VISIBLE);
            holder.mediaDoubleCheck.setVisibility(View.GONE);
        } else if (media.getOpenState() == 2){
            holder.mediaCheck.setVisibility(View.GONE);
            holder.mediaDoubleCheck.setVisibility(View.VISIBLE);
        } else {
            holder.mediaCheck.setVisibility(View.GONE);
            holder.mediaDoubleCheck.setVisibility(View.GONE);
        }
        holder.title.setText(media.getTitle());
        if (media.getSpeaker() == null) {
            holder.speaker.setText(context.getString(R.string.unknownSpeaker));
        }
        else {
            holder.speaker.setText(media.getSpeaker().getSpeakerName());
        }
        holder.trackSize.setText(media.getMediaSize());
        holder.trackLength.setText(media.getTimeLen());
        holder.favoriteCount.setText(String.valueOf(media.getFavoriteCount()));
        holder.playCount.setText(String.valueOf(media.getPlayCount()));
        holder.downloadCount.setText(String.valueOf(media.getDownloadCount()));
        // A new listener is built on every bind, so a recycled row always opens the media now in
        // that position.
        holder.container.setOnClickListener(new OnItemClickListener(media.getId(), album.getId(), onItemClickCallback));
    }

    /**
     * Draws one of three states, and the queue test comes first. A queued id shows the cancel icon
     * and its stored percent, with a negative or missing value drawn as 0. Otherwise an existing
     * cache file shows the done icon, and anything else shows the download icon.
     */
    private void bindDownloadState(TrackViewHolder holder, int mediaId) {
        if (currentDownloadQueue.containsKey(mediaId)) {
            FileDownloadTask task = currentDownloadQueue.get(mediaId);
            if (task != null) {
                // Re-attach the listener so progress reaches this adapter instance
                task.progressListener = new MediaInfoItemAction(this, mediaId, 0);
            }
            Integer pct = downloadProgressMap.get(mediaId);
            holder.downloadProgress.setVisibility(View.VISIBLE);
            holder.downloadProgress.setProgress(pct != null ? Math.max(0, pct) : 0);
            holder.stateImg.setImageResource(R.drawable.ic_cancel_download);
            holder.stateImg.setImageTintList(ContextCompat.getColorStateList(context, R.color.primary));
            return;
        }
        if (ProxyCacheFactory.isCacheFileExist(context, mediaId)) {
            holder.downloadProgress.setVisibility(View.GONE);
            holder.stateImg.setImageResource(R.drawable.ic_downloaded);
            holder.stateImg.setImageTintList(ContextCompat.getColorStateList(context, R.color.green));
        } else {
            holder.downloadProgress.setVisibility(View.GONE);
            holder.stateImg.setImageResource(R.drawable.ic_download);
            holder.stateImg.setImageTintList(ContextCompat.getColorStateList(context, R.color.textTertiaryColor));
        }
    }

    /**
     * The tap toggles the download. Inaccessible media get a purchase snackbar instead, a queued
     * id is cancelled and its row and the cancel-all button refreshed, and anything else goes to
     * download.
     */
    void onItemButtonClick (Media media, TrackViewHolder holder, View v) {
        if (!MediaUtil.canAccessMedia(context, media)) {
            Snackbar snackbar = Snackbar.make(
                    v,
                    "شما دسترسی به این سخنرانی ندارید. لطفاً طرح (اشتراک) خریداری نمایید.",
                    Snackbar.LENGTH_LONG
            );
            snackbar.setAction("خرید طرح", button -> context.startActivity(new Intent(context, SalesPlanActivity.class)));
            snackbar.show();
            return;
        }
        // Cancelling here removes the id from both maps before rebinding, so the row falls back to
        // the cached or not-downloaded icon at once.
        if (currentDownloadQueue.containsKey(media.getId())) {
            currentDownloadQueue.get(media.getId()).cancel(true);
            currentDownloadQueue.remove(media.getId());
            downloadProgressMap.remove(media.getId());
            bindDownloadState(holder, media.getId());
            updateCancelAllDownloadsButtonVisibility();
        } else {
            download(media, holder);
        }
    }

    /**
     * The checks run in order: an existing cache file, network, the Wi-Fi-only setting, then login
     * and profile. The first check that fails ends the call without queuing anything.
     */
    private void download(Media media, TrackViewHolder holder) {
        if (ProxyCacheFactory.isCacheFileExist(context, media.getId())) {
            // For an already cached file, a click on the row's container is simulated to open it
            // through the normal item callback. This is skipped when holder is null.
            if (holder != null) {
                new OnItemClickListener(media.getId(), album.getId(), onItemClickCallback).onClick(holder.container);
            }
            return;
        }

        if (!AppUtil.isNetworkConnected(context)) {
            Toast.makeText(context, "لطفاً اتصال به اینترنت خود را بررسی فرمایید.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ProxyCacheFactory.isCacheFileExist(context, media.getId())) {
            SettingsDto settingsDto = SettingsDto.getSetting(context);
            // When the settings require Wi-Fi and the device is not on Wi-Fi, a non-cancellable
            // dialog is shown and nothing is queued.
            if (settingsDto.isDownloadViaWifi() &&
                    !AppUtil.isWifiConnected(context)) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, 0);
                builder.setTitle("عدم اتصال به اینترنت Wifi");
                builder.setMessage("مطابق تنظیمات نرم‌افزار، دانلود فایل سخنرانی فقط از طریق اتصال به اینترنت Wifi امکان‌پذیر است. لطفاً اتصال شبکه Wifi خود را بررسی فرمایید.");
                builder.setPositiveButton("باشه", (dialog, which) -> alertWifiDownload.dismiss());
                builder.setCancelable(false);
                alertWifiDownload = builder.show();
                return;
            }
        }
        if (!MediaUtil.checkLoginAndProfile(context, !AppConfig.profileOptional)) {
            return;
        }
        enqueueDownload(media);
        // The row is rebound right after queuing, so it shows the cancel icon and 0 percent before
        // the task reports any progress.
        bindDownloadState(holder, media.getId());
    }

    /**
     * Queues every accessible, not-live, not-cached and not-yet-queued item, after the same
     * network, Wi-Fi and login checks as a single download. Only the rows that were queued are
     * notified.
     */
    public void downloadAllAccessible() {
        if (!AppUtil.isNetworkConnected(context)) {
            Toast.makeText(context, "لطفاً اتصال به اینترنت خود را بررسی فرمایید.", Toast.LENGTH_SHORT).show();
            return;
        }
        SettingsDto settingsDto = SettingsDto.getSetting(context);
        if (settingsDto.isDownloadViaWifi() &&
                !AppUtil.isWifiConnected(context)) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, 0);
            builder.setTitle("عدم اتصال به اینترنت Wifi");
            builder.setMessage("مطابق تنظیمات نرم‌افزار، دانلود فایل سخنرانی فقط از طریق اتصال به اینترنت Wifi امکان‌پذیر است. لطفاً اتصال شبکه Wifi خود را بررسی فرمایید.");
            builder.setPositiveButton("باشه", (dialog, which) -> alertWifiDownload.dismiss());
            builder.setCancelable(false);
            alertWifiDownload = builder.show();
            return;
        }
        if (!MediaUtil.checkLoginAndProfile(context, !AppConfig.profileOptional)) {
            return;
        }

        View anchor = recyclerView != null ? recyclerView : context.findViewById(android.R.id.content);
        ArrayList<Integer> changedIndices = new ArrayList<>();
        int enqueued = 0;
        boolean denied = false;
        boolean canAny = false;
        int alreadyDownloaded = 0;
        // Items are looked up again by id. Null and live items are skipped without counting toward
        // any outcome. denied records a locked item, and canAny records that at least one was
        // accessible.
        for (int i = 0; i < list.size(); i++) {
            Media item = MediaRO.getMedia(list.get(i).getId());
            if (item == null || item.isLive()) {
                continue;
            }
            if (!MediaUtil.canAccessMedia(context, item)) {
                denied = true;
                continue;
            }
            canAny = true;
            if (isMediaFileAlreadyDownloaded(item.getId())) {
                alreadyDownloaded++;
                continue;
            }
            if (currentDownloadQueue.containsKey(item.getId())) {
                continue;
            }
            enqueueDownload(item);
            changedIndices.add(i);
            enqueued++;
        }
        for (Integer pos : changedIndices) {
            notifyItemChanged(pos);
        }
        // Chooses the message only when nothing was queued. For example, an album whose non-live
        // items are all locked leaves canAny false and denied true, so the purchase snackbar
        // shows. If some were accessible and at least one was already cached, the "already
        // downloaded" toast shows; otherwise the "nothing new" toast shows.
        if (enqueued == 0) {
            if (!canAny && denied && anchor != null) {
                Snackbar snackbar = Snackbar.make(
                        anchor,
                        "شما دسترسی به این سخنرانی ندارید. لطفاً طرح (اشتراک) خریداری نمایید.",
                        Snackbar.LENGTH_LONG
                );
                snackbar.setAction("خرید طرح", button -> context.startActivity(new Intent(context, SalesPlanActivity.class)));
                snackbar.show();
                return;
            }
            if (alreadyDownloaded > 0) {
                Toast.makeText(context, "همه سخنرانی‌های قابل‌دسترس قبلاً دانلود شده‌اند.", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(context, "سخنرانی جدیدی برای دانلود وجود ندارد.", Toast.LENGTH_SHORT).show();
        }
    }

    boolean isMediaFileAlreadyDownloaded(int mediaId) {
        return ProxyCacheFactory.isCacheFileExist(context, mediaId);
    }

    /**
     * Does nothing for an id that is already queued, which makes repeated calls from bind,
     * download-all and retry harmless.
     */
    void enqueueDownload(Media media) {
        int mediaId = media.getId();
        if (currentDownloadQueue.containsKey(mediaId)) {
            return;
        }

        String mediaUrl = MediaUtil.buildClientMediaUrl(context, media);

        // A missing or empty URL is handled as a failed attempt, so it goes through the same
        // limited delayed retry.
        if (mediaUrl == null || mediaUrl.isEmpty()) {
            scheduleAlbumDownloadRetry(media, "empty media URL");
            return;
        }
        // The player's lock on this id is released, with any exception ignored, before the cache
        // files for the id are deleted. This happens ahead of the new task writing to targetPath.
        try {
            PlayerActivity.releaseCacheFileLock(mediaId);
        } catch (Exception ignored) {
        }
        ProxyCacheFactory.deleteCacheFiles(context, mediaId);

        String targetPath = new File(ProxyCacheFactory.getCacheDirPath(context), Integer.toString(mediaId)).getPath();
        downloadProgressMap.put(mediaId, 0);

        FileDownloadTask fileDownloadTask = new FileDownloadTask();
        fileDownloadTask.progressListener = new MediaInfoItemAction(this, mediaId, 1);

        // The task is put in the queue before execute, so any progress callback and the following
        // bindDownloadState already see the id as active.
        currentDownloadQueue.put(mediaId, fileDownloadTask);
        fileDownloadTask.execute(new String[]{mediaUrl, targetPath}); // doInBackground reads a String[]
        updateCancelAllDownloadsButtonVisibility();
    }

    /**
     * Progress is handled on the UI thread, and each branch keeps the maps consistent. A negative
     * value removes the id from both maps; below -1 it also schedules a retry when the id is still
     * in this list, or shows an error toast otherwise. A value of 100 or more clears all three
     * maps and marks the download complete. Any value in between only records the percent.
     */
    public void progressDownload(int progress, int mediaId) {
        context.runOnUiThread(() -> {
            // Negative progress means the task ended without success; below -1 it failed
            if (progress < 0) {
                downloadProgressMap.remove(mediaId);
                currentDownloadQueue.remove(mediaId);
                if (progress < -1) {
                    Media failed = null;
                    for (Media item : list) {
                        if (item.getId() == mediaId) {
                            failed = item;
                            break;
                        }
                    }
                    if (failed != null) {
                        scheduleAlbumDownloadRetry(failed, "download task failed");
                    } else {
                        Toast.makeText(context, "در دانلود فایل سخنرانی مشکلی رخ داد", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (progress >= 100) {
                downloadProgressMap.remove(mediaId);
                currentDownloadQueue.remove(mediaId);
                downloadFailRetryMap.remove(mediaId);
                ProxyCacheFactory.markDownloadComplete(context, mediaId);
            } else {
                downloadProgressMap.put(mediaId, progress);
            }
            // A visible row is rebound directly. An off-screen row is notified only for values of
            // 0 or below and for completion, so midway updates such as 45 just update the map and
            // appear on the next bind.
            TrackViewHolder holder = findHolderForMedia(mediaId);
            if (holder != null) {
                bindDownloadState(holder, mediaId);
            } else if (progress <= 0 || progress >= 100) {
                int pos = indexOfMedia(mediaId);
                if (pos >= 0) {
                    notifyItemChanged(pos);
                }
            }
            // The cancel-all button changes only when a download ends, since only then can this
            // album's queued set shrink.
            if (progress < 0 || progress >= 100) {
                updateCancelAllDownloadsButtonVisibility();
            }
        });
    }

    /**
     * Maps a media id to its adapter position and asks the attached RecyclerView for that
     * position's holder. It returns null when detached, when the id is not in the list, or when no
     * holder of this type is found there.
     */
    private TrackViewHolder findHolderForMedia(int mediaId) {
        if (recyclerView == null) {
            return null;
        }
        int pos = indexOfMedia(mediaId);
        if (pos < 0) {
            return null;
        }
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(pos);
        if (viewHolder instanceof TrackViewHolder) {
            return (TrackViewHolder) viewHolder;
        }
        return null;
    }

    /**
     * This is a linear scan over the list. It returns the first matching position, or -1.
     */
    private int indexOfMedia(int mediaId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == mediaId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The delay grows with the attempt count: the first retry waits 2500 * 1 = 2500 ms. With the
     * limit at 1, a second failure finds attempts at 1, which is not below the limit, so it clears
     * the counter and shows a toast.
     */
    private void scheduleAlbumDownloadRetry(Media media, String reason) {
        int mediaId = media.getId();
        int attempts = downloadFailRetryMap.containsKey(mediaId) ? downloadFailRetryMap.get(mediaId) : 0;
        if (attempts >= MAX_ALBUM_DOWNLOAD_FAIL_RETRIES) {
            downloadFailRetryMap.remove(mediaId);
            Toast.makeText(context, "در دانلود فایل سخنرانی مشکلی رخ داد", Toast.LENGTH_SHORT).show();
            return;
        }
        downloadFailRetryMap.put(mediaId, attempts + 1);
        Log.w("MediaInfoListAdapter", "Album download retry " + (attempts + 1) + "/" + MAX_ALBUM_DOWNLOAD_FAIL_RETRIES + " (" + reason + ")");
        mainHandler.postDelayed(() -> {
            // The retry checks again when it runs. It is skipped if the id was queued again
            // meanwhile or its cache file now exists.
            if (!currentDownloadQueue.containsKey(mediaId) && !ProxyCacheFactory.isCacheFileExist(context, mediaId)) {
                enqueueDownload(media);
            }
        }, 2500L * (attempts + 1));
    }

    private void updateCancelAllDownloadsButtonVisibility() {
        if (cancelAllDownloadsButton == null) {
            return;
        }
        boolean hasActive = hasActiveDownloadInAlbum();
        cancelAllDownloadsButton.setVisibility(hasActive ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks only at this adapter's list. Tasks in the shared queue for other albums do not keep
     * the button visible.
     */
    private boolean hasActiveDownloadInAlbum() {
        for (Media item : list) {
            if (currentDownloadQueue.containsKey(item.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Visibility is synced as soon as the button is set, so a button attached while downloads are
     * running appears immediately.
     */
    public void setCancelAllDownloadsButton(View cancelAllDownloadsButton) {
        this.cancelAllDownloadsButton = cancelAllDownloadsButton;
        updateCancelAllDownloadsButtonVisibility();
    }

    /**
     * Cancels only the queued ids in this album's list; a toast shows when there are none. The ids
     * are collected first and then removed from the queue.
     */
    public void cancelAllDownloads() {
        ArrayList<Integer> updatedIndices = new ArrayList<>();
        ArrayList<Integer> activeMediaIds = new ArrayList<>();
        for (Media item : list) {
            int mediaId = item.getId();
            if (currentDownloadQueue.containsKey(mediaId)) {
                activeMediaIds.add(mediaId);
            }
        }
        if (activeMediaIds.isEmpty()) {
            Toast.makeText(context, "دانلودی در صف نیست.", Toast.LENGTH_SHORT).show();
            return;
        }
        for (Integer mediaId : activeMediaIds) {
            FileDownloadTask task = currentDownloadQueue.remove(mediaId);
            downloadProgressMap.remove(mediaId);
            if (task != null) {
                // The listener is detached before cancel, so a callback from the cancelled task no
                // longer reaches progressDownload and cannot trigger a retry or rebind.
                task.progressListener = null;
                task.cancel(true);
            }
            int pos = indexOfMedia(mediaId);
            if (pos >= 0) {
                updatedIndices.add(pos);
            }
        }
        for (Integer pos : updatedIndices) {
            notifyItemChanged(pos);
        }
        updateCancelAllDownloadsButtonVisibility();
    }

    @NonNull
    @Override
    public TrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_layout2, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * The holder looks up each view once. container is public because download uses it to simulate
     * an item click for media that is already cached.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout trackPropLayout;
        private final ProgressBar downloadProgress;
        private final ImageView imageView, stateImg, mediaLockImg, mediaReduceCredit, mediaCheck, mediaDoubleCheck;
        private final TextView title, speaker, trackSize, trackLength, favoriteCount, playCount, downloadCount;
        public View container;

        public TrackViewHolder(@NonNull View itemView) {
            super(itemView);
            trackPropLayout = itemView.findViewById(R.id.trackPropLayout);
            downloadProgress = itemView.findViewById(R.id.progressBar);
            imageView = itemView.findViewById(R.id.imageView);
            stateImg = itemView.findViewById(R.id.stateImg);
            mediaLockImg = itemView.findViewById(R.id.mediaLockImg);
            mediaReduceCredit = itemView.findViewById(R.id.mediaReduceCredit);
            mediaCheck = itemView.findViewById(R.id.mediaCheck);
            mediaDoubleCheck = itemView.findViewById(R.id.mediaDoubleCheck);
            title = itemView.findViewById(R.id.title);
            speaker = itemView.findViewById(R.id.speaker);
            trackSize = itemView.findViewById(R.id.trackSize);
            trackLength = itemView.findViewById(R.id.trackLength);
            favoriteCount = itemView.findViewById(R.id.favoriteCount);
            playCount = itemView.findViewById(R.id.playCount);
            downloadCount = itemView.findViewById(R.id.downloadCount);
            container = itemView.findViewById(R.id.container);
        }
    }
}
