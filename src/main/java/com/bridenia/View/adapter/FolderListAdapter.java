/*
 * Binds Folder objects to full-width list rows that show a cover, title, description and counts,
 * and sends row taps to the callback with the folder id. The constructor can sort the caller's
 * list in place by title, and that same list is what getItemCount and onBindViewHolder index.
 * TrackListViewHolder looks up the row views once. onBindViewHolder sets every one of them on each
 * call, so a recycled row never keeps values from the folder it showed before.
 */
package com.bridenia.View.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.R;
import com.bridenia.View.misc.OnItemClickListener;

import app.update.AppConfig;

import java.util.Collections;
import java.util.List;

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.TrackListViewHolder> {

    private final OnItemClickListener.OnItemClickCallback onItemClickCallback;
    private final List<Folder> folders;
    private final Context context;

    public FolderListAdapter(Context context, List<Folder> folders, OnItemClickListener.OnItemClickCallback onItemClickCallback, boolean applySorting) {

        this.context = context;
        this.folders = folders;
        if (applySorting)
            Collections.sort(folders, FolderListAdapter::compareByTitle);
        this.onItemClickCallback = onItemClickCallback;
    }

    @Override
    public TrackListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        @SuppressLint("InflateParams")
        View itemView = LayoutInflater.from(context).inflate(R.layout.folder_list_item, parent, false);

        return new TrackListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TrackListViewHolder holder, int position) {

        Folder folder = folders.get(position);

        // A missing cover, either null or the text "null" ignoring case, shows the bundled
        // default. Otherwise the path is appended to the image base URL and loaded by Glide.
        if (folder.getImageUrl() == null || folder.getImageUrl().equalsIgnoreCase("null"))
            holder.albumImage.setImageResource(R.drawable.cats_default_image);
        else
            Glide.with(context).load(AppConfig.IMAGE_BASE_URL +
                    folder.getImageUrl()).into(holder.albumImage);

        holder.title.setText(folder.getTitle());

        // A null description shows a dash, so a reused row never keeps the previous folder's text.
        if (folder.getDescription() == null)
            holder.desc.setText("-");
        else
            holder.desc.setText(folder.getDescription());

        // The folder's own favorite count and the folder icon are set first as defaults, and the
        // single-album branch below overwrites both.
        holder.favoriteCount.setText(String.valueOf(folder.getFavoriteCount()));
        holder.trackCounterImage.setImageResource(R.drawable.m_tl_cat_icon);

        // A folder with a single album shows that album's track and favorite counts
        if (folder.getAlbumList() == null)
            holder.trackCount.setText("0");
        else if (folder.getAlbumList().size() == 1) {

            holder.trackCount.setText(String.valueOf(folder.getAlbumList().get(0).getMediaList().size()));
            holder.favoriteCount.setText(String.valueOf(folder.getAlbumList().get(0).getFavoriteCount()));
            holder.trackCounterImage.setImageResource(R.drawable.m_tl_track_icon_v2_191220);

        } else
            holder.trackCount.setText(String.valueOf(folder.getAlbumList().size()));

        // Passes the constant 0 together with the folder id, where the horizontal folder adapter
        // passes 1.
        holder.container.setOnClickListener(
                new OnItemClickListener(folder.getId(), 0, onItemClickCallback));
    }

    @Override
    public int getItemCount() {

        return folders.size();
    }

    public static int compareByTitle(Folder f1, Folder f2) {

        // Uses plain, case-sensitive String.compareTo, so "Zeta" sorts before "alpha". Both titles
        // must be non-null.
        return f1.getTitle().compareTo(f2.getTitle());
    }

    public class TrackListViewHolder extends RecyclerView.ViewHolder {

        private ImageView albumImage;
        private ImageView trackCounterImage;

        private TextView title;
        private TextView desc;
        private TextView trackCount;
        private TextView favoriteCount;

        private View container;

        public TrackListViewHolder(View view) {

            super(view);
            albumImage = view.findViewById(R.id.albumImg2);
            trackCounterImage = view.findViewById(R.id.album_list_item_album_count_image);
            title = view.findViewById(R.id.album_list_item_album_title);
            desc = view.findViewById(R.id.album_list_item_album_desc);
            trackCount = view.findViewById(R.id.album_list_item_track_count);
            favoriteCount = view.findViewById(R.id.album_list_item_album_favorite_count);
            container = view.findViewById(R.id.album_list_item_album_container);
        }
    }
}
