/*
 * Shows an array of DownloadItem records as rows, each with a title, a formatted date, a cover
 * image and a button that opens a details dialog. The constructor stores the array reference it is
 * given, and getItemCount treats a null array as empty. The framework's onBindViewHolder casts the
 * holder and delegates to a typed overload, which fills the views and wires the dialog.
 */
package com.bridenia.View.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bridenia.DataModel.ObjectModel.DownloadItem;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.R;

import app.update.AppUtil;
import app.update.DateUtils;
import app.update.DigitNormalizer;
import app.update.MediaUtil;

public class DownloadHistoryAdapter extends RecyclerView.Adapter {

    private final static String TAG = "BookmarkAdapter";
    private Context context;
    /**
     * Indexed directly by position. Entries may be null and are then skipped when binding.
     */
    private DownloadItem[] downloadItems;

    public DownloadHistoryAdapter(Context c, DownloadItem[] items) {
        context = c;
        downloadItems = items;
    }

    @Override
    public int getItemCount() {
        if (downloadItems == null) {
            return 0;
        } else {
            return downloadItems.length;
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns DownloadViewHolder.
        onBindViewHolder((DownloadViewHolder) holder, position);
    }

    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(DownloadViewHolder downloadViewHolder, int position) {
        DownloadItem item = downloadItems[position];
        // A null item or holder returns early and leaves the holder's views unchanged.
        if (item == null || downloadViewHolder == null)
            return;
        Media media = item.getMedia();
        if (media == null) {
            media = new Media();
            media.setTitle("نامشخص");
            media.setMediaSize("نامشخص");
        }


        // When a speaker is present, it becomes a "name - " prefix on the title; otherwise the
        // prefix is empty.
        final String speaker = (media.getSpeaker() == null) ? "" : media.getSpeaker().getSpeakerName() + " - ";
        // Rows alternate background colors: even positions get the first color and odd positions
        // the second.
        int color = position % 2 == 0 ? Color.parseColor("#ffffff") : Color.parseColor("#f8f8f8");
        downloadViewHolder.layout.setBackgroundColor(color);

        downloadViewHolder.label.setText(speaker + media.getTitle());
        // The date is formatted for display and its digits are normalized. A missing date gives an
        // empty label.
        downloadViewHolder.date.setText(item.getDate() != null ? DigitNormalizer.normalize(DateUtils.toDisplayFormat(item.getDate())) : "");

        try {
            String url = MediaUtil.getMediaImageUrl(item.getMedia());
            Glide.with(context).load(url)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .placeholder(R.drawable.im_default_cover)
                    .into(downloadViewHolder.cover);
        } catch (Exception e) {
            Log.e(TAG, "showTopFloatingPlayerView: ", e);
            AppUtil.reportException(e);
        }

        // This copy exists because media is reassigned above and a lambda can only capture an
        // effectively final variable.
        final Media shownMedia = media;
        downloadViewHolder.detailsBtn.setOnClickListener(view -> showDetailsDialog(item, shownMedia, view));
    }

    void showDetailsDialog(DownloadItem item, Media media, View view) {
        String details = "زمان دانلود: " + DateUtils.formatDate(item.getDate()) +
                "\nدستگاه درخواست دهنده: " + item.getDeviceName() +
                "\nعنوان سخنرانی: " + media.getTitle() +
                "\nنام سخنران: " + ((media.getSpeaker() == null) ? "نامشخص"
                : media.getSpeaker().getSpeakerName()) +
                "\nمناسبت: " + ((media.getOccasion() != null) ? media.getOccasion().getTitle() : "نامشخص") +
                "\nحجم محتوا: " + media.getMediaSize();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        // The title and message are set before show is called.
        builder.setTitle("جزئیات محتوای دریافت شده");
        builder.setMessage(details);
        builder.setNegativeButton("باشه", null);
        builder.show();
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false);
        return new DownloadViewHolder(view);
    }

    /**
     * Looks up each view once per inflation, so binding does not repeat findViewById.
     */
    public class DownloadViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        TextView date;
        ImageView cover;
        ImageButton detailsBtn;
        View layout;

        public DownloadViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.download_item_label);
            date = itemView.findViewById(R.id.download_item_time);
            cover = itemView.findViewById(R.id.download_item_image);
            detailsBtn = itemView.findViewById(R.id.download_item_details_btn);
            layout = itemView.findViewById(R.id.download_item_layout);
        }
    }
}
