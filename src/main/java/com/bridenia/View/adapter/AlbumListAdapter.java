/*
 * Renders albums as vertical cards showing cover, title, description, media count and favourite
 * count; a click on the card reports the album id through the shared callback. The constructor can
 * sort the caller's list in place by plain title order before any row is bound. The view holder
 * keeps its views private and exposes them only through static accessors that take the holder as
 * an argument, and onBindViewHolder uses these accessors for every field.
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

import java.util.Collections;
import java.util.List;

/**
 * Adapter to render a list of albums.
 */
public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.TrackListViewHolder> {

    // albums to display.
    private List<Album> albums;

    // context.
    private Context context;

    // item click callback.
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;



    /**
     * Looks up the card views once, when the row is created, so binding only sets values; the card
     * container is the click target.
     */
    public static class TrackListViewHolder extends RecyclerView.ViewHolder {

        private ImageView albumImage;

        private TextView title;
        private TextView desc;
        private TextView trackCount;
        private TextView favoriteCount;

        private View container;

        public TrackListViewHolder(View view) {
            super(view);

                albumImage = view.findViewById(R.id.album_image);

                title = view.findViewById(R.id.track_title);

                desc = view.findViewById(R.id.track_artist);

                trackCount = view.findViewById(R.id.track_media_count);
                favoriteCount = view.findViewById(R.id.favorite_count);


                container = view.findViewById(R.id.album_card);

        }

        public static ImageView getAlbumImage(TrackListViewHolder holder) {

            return holder.albumImage;

        }

        public static TextView getTitle(TrackListViewHolder holder) {
            return holder.title;
        }

        public static TextView getDesc(TrackListViewHolder holder) {

            return holder.desc;

        }

        public static TextView getTrackCount(TrackListViewHolder holder) {
            return holder.trackCount;
        }

        public static TextView getFavoriteCount(TrackListViewHolder holder) {
            return holder.favoriteCount;
        }

        public static View getContainer(TrackListViewHolder holder){

            return holder.container;
        }

    }

    public AlbumListAdapter(Context context, List<Album> albums, OnItemClickListener.OnItemClickCallback onItemClickCallback, boolean reOrder) {

        this.context = context;

        this.albums = albums;

        if(reOrder){
            // Sorts the passed list itself, so the caller's list is reordered as well.
            Collections.sort(albums, AlbumListAdapter::compareTitles);

        }


        this.onItemClickCallback = onItemClickCallback;
    }

    private static int compareTitles(Album o1, Album o2) {



        // String.compareTo is case-sensitive and orders by character code, so "Zoo" sorts before
        // "apple" because 'Z' (90) is lower than 'a' (97).
        return o1.getTitle().compareTo(o2.getTitle());


    }


    @Override
    public TrackListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's context rather than the parent's, and does not attach the
        // row to the parent because RecyclerView adds it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.row_album, parent, false);

        return new TrackListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackListViewHolder holder, int position) {

        Album album = albums.get(position);


        // load album image in the image view.
        if(album.getImageUrl() != null && !album.getImageUrl().equalsIgnoreCase("null")){

            // This request sets no centerCrop or placeholder; a missing path or the literal text
            // "null" in any letter case falls back to the loading drawable instead.
            Glide.with(context)
                    .load(AppConfig.baseUrl + album.getImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(TrackListViewHolder.getAlbumImage(holder));


        }else{
            Glide.with(context).clear(TrackListViewHolder.getAlbumImage(holder));
            TrackListViewHolder.getAlbumImage(holder).setImageResource(R.drawable.img_loading);
        }

        // display album title.
        TrackListViewHolder.getTitle(holder).setText(album.getTitle());


        // A null description shows "-" so the line is never blank; an empty string is shown as it
        // is.
        if(album.getDescription() == null){
            TrackListViewHolder.getDesc(holder).setText("-");
        }else{
            TrackListViewHolder.getDesc(holder).setText(album.getDescription());
        }

        // The count is the size of the album's media list, with a null list shown as "0"; for
        // example, three items show "3".
        if(album.getMediaList() == null){
            TrackListViewHolder.getTrackCount(holder).setText("0");

        }else{
            TrackListViewHolder.getTrackCount(holder).setText(String.valueOf(album.getMediaList().size()));

        }

        TrackListViewHolder.getFavoriteCount(holder).setText(String.valueOf(album.getFavoriteCount()));


        // handle click event on container view.
        TrackListViewHolder.getContainer(holder).setOnClickListener(new OnItemClickListener(album.getId(), 0, onItemClickCallback));


    }

    @Override
    public int getItemCount() {
        // Reads the size of the held list on every call, so changes made through the caller's
        // reference appear after the adapter is notified.
        return albums.size();
    }


}
