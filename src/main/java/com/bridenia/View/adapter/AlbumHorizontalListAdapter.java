/*
 * Shows albums as a horizontal row of cards, each with a shortened title, a cover image loaded
 * with Glide from a path appended to AppConfig.baseUrl, and a click handler that reports the album
 * id through the shared callback. The constructor can sort the caller's list in place before any
 * row is bound, so the adapter and its owner see the same order. Every bound holder is marked
 * non-recyclable.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.R;
import com.bridenia.View.misc.OnItemClickListener;

import app.update.AppConfig;
import app.update.DigitNormalizer;

import java.util.Collections;
import java.util.List;

public class AlbumHorizontalListAdapter extends RecyclerView.Adapter<AlbumHorizontalListAdapter.MyViewHolder> {

    private final Context context;


    /**
     * Held by reference, not copied, so when reordering is requested the sort changes the caller's
     * list too.
     */
    private final List<Album> albumsList;

    private final OnItemClickListener.OnItemClickCallback onItemClickCallback;



    public AlbumHorizontalListAdapter(Context context, List<Album> albumsList, OnItemClickListener.OnItemClickCallback onItemClickCallback,boolean reOrder) {
        this.context = context;
        this.albumsList = albumsList;
        if(reOrder) {
            // Sorting in the constructor, before the adapter is attached, means getItemCount and
            // onBindViewHolder only ever see the sorted order.
            Collections.sort(albumsList, AlbumHorizontalListAdapter::compareOrderThenTitle);
        }

        this.onItemClickCallback = onItemClickCallback;

    }

    /**
     * Builds one key per album with the order value placed before the title, runs both keys
     * through DigitNormalizer.normalize, and leaves the ordering decision to
     * DigitNormalizer.compare.
     */
    private static int compareOrderThenTitle(Album o1, Album o2) {
        String s1 = o1.getOrder() + o1.getTitle();
        String s2 = o2.getOrder() + o2.getTitle();
        s1 = DigitNormalizer.normalize(s1);
        s2 = DigitNormalizer.normalize(s2);
        return DigitNormalizer.compare(s1, s2);
    }

    
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public ImageView albumImageView;

        public View container;


        public MyViewHolder(View view) {


            super(view);

            title = view.findViewById(R.id.media_list_title);
            albumImageView = view.findViewById(R.id.album_image);
            container =  itemView.findViewById(R.id.container);

        }
    }




    @Override
    public AlbumHorizontalListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_horizontal_album, parent, false);

        return new AlbumHorizontalListAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AlbumHorizontalListAdapter.MyViewHolder holder, int position) {


        Album album = albumsList.get(position);

        // display album title, keeping only the part after ':' when there is one.


        String trackName = album.getTitle();

        String delimiter = ":";

        // Example: "Live: Encore" splits into two fields and shows "Encore"; "A:B:C" gives three
        // fields and stays unchanged; "Intro:" gives one field, because String.split drops
        // trailing empty strings, so it also stays unchanged.
        if (trackName != null && trackName.contains(delimiter)) {

            String[] fields = trackName.split(delimiter);

            if (fields.length == 2) {

                if (fields[0] != null) {
                    // A blank second part, as in "Intro: ", keeps the full title rather than
                    // showing an empty label.
                    if (fields[1].trim().length() > 0) {
                        trackName = fields[1].trim();
                    }
                }
            }
        }


        holder.title.setText(trackName);

        // A missing path, or the literal text "null" in any letter case, counts as no image, and
        // the loading drawable is shown instead.
        if (album.getImageUrl() != null && !album.getImageUrl().equalsIgnoreCase("null")) {

            Glide.with(context)
                    .load(AppConfig.baseUrl + album.getImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .placeholder(R.drawable.img_loading)
                    .into(holder.albumImageView);

        } else {
            holder.albumImageView.setImageResource(R.drawable.img_loading);
        }

        holder.albumImageView.setClipToOutline(true);


        // The second value is 0 for album clicks, while folder cover clicks in
        // AlbumMediaLayoutAdapter pass 1.
        holder.container.setOnClickListener(new OnItemClickListener(album.getId(), 0, onItemClickCallback));


        // A non-recyclable holder is dropped once it leaves the screen instead of being rebound to
        // another position.
        holder.setIsRecyclable(false);

    }

    @Override
    public int getItemCount() {
        return albumsList.size();
    }


}
