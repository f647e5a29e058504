/*
 * Builds a vertical page from a list of layout items, where each item becomes one row chosen by
 * its layout type: a horizontal strip of albums or folders, a horizontal strip of media, or a
 * single cover image for an album or folder. getItemViewType turns types 4 and 3 into image rows 5
 * and 6 when the item's content label is an upload path. onCreateViewHolder inflates the matching
 * row, and onBindViewHolder uses AppLayoutParser to pull albums or folders out of the item and
 * attaches a fresh child adapter. All clicks go to one shared callback, and every holder is marked
 * non-recyclable.
 */
package com.bridenia.View.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.AppLayoutItem;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.R;
import com.bridenia.View.misc.AppLayoutParser;
import com.bridenia.View.misc.OnItemClickListener;

import app.update.AppConfig;

import java.util.List;

public class AlbumMediaLayoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    /**
     * Replaced wholesale by updateList; counts and positions are always read from whichever list
     * is current.
     */
    private List<AppLayoutItem> layoutItems;

    private static final String TAG = "AlbumMediaLayoutAdapter";

    private OnItemClickListener.OnItemClickCallback onItemClickCallback;


    public AlbumMediaLayoutAdapter(Context context, List<AppLayoutItem> layoutItems, OnItemClickListener.OnItemClickCallback callback) {
        this.context = context;
        this.onItemClickCallback = callback;
        this.layoutItems = layoutItems;
    }

    @Override
    public int getItemCount() {
        return layoutItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For upload paths the content label is the cover image path rather than a heading.
        // Example: type 4 with the label "/Upload/cover.jpg" lowercases to start with "/upload/"
        // and returns 5, while type 4 with the label "New releases" returns 4.
        if(layoutItems.get(position).getLayoutType() == 4 && layoutItems.get(position).getContentLabel().toLowerCase().startsWith("/upload/")){
            return 5; // album image layout.
        }else if(layoutItems.get(position).getLayoutType() == 3 && layoutItems.get(position).getContentLabel().toLowerCase().startsWith("/upload/")){
            return 6; // folder image layout.
        }else{
            // Other types pass through unchanged and are matched by the same numbers in
            // onCreateViewHolder.
            return layoutItems.get(position).getLayoutType();
        }
    }


    /**
     * Row holding a label, a show-more link and a horizontal RecyclerView of media; the whole
     * container is hidden when the item yields no album.
     */
    public static class MediaLayoutViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        TextView label;
        TextView labelShowMore;

        /**
         * Child adapter for this row, replaced with a new one on every bind.
         */
        MediaAdapter mAdapter;
        public RecyclerView recyclerView;

        public MediaLayoutViewHolder(@NonNull View itemView) {
            super(itemView);

          layout = itemView.findViewById(R.id.media_layout_container);
            label = itemView.findViewById(R.id.media_list_label);
            labelShowMore = itemView.findViewById(R.id.media_layout_show_more);

            recyclerView = itemView.findViewById(R.id.media_layout_recycler_view);


            // disable nested scrolling and cache item views for the horizontal list.
            ViewCompat.setNestedScrollingEnabled(recyclerView, false);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            // The row owns a child list with its own adapter, and it is never handed back to be
            // rebound at another position.
            setIsRecyclable(false);
        }

        /**
         * Hides or shows the outer container, not just the list, so a row set to GONE takes no
         * space.
         */
        public void setVisibility(int visibility) {

            layout.setVisibility(visibility);
        }
    }


    /**
     * Row for type 3, where either mAdapter or fAdapter is filled on bind depending on how many
     * folders the item holds.
     */
    public static class AlbumLayoutViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        TextView labelShowMore;

        AlbumHorizontalListAdapter mAdapter;
        FolderHorizontalListAdapter fAdapter;


        public RecyclerView recyclerView;

        public AlbumLayoutViewHolder(@NonNull View itemView) {
            super(itemView);

            label = itemView.findViewById(R.id.album_layout_label);
            labelShowMore = itemView.findViewById(R.id.album_layout_show_more);

            recyclerView = itemView.findViewById(R.id.album_layout_recycler_view);

            // disable nested scrolling and cache item views for the horizontal list.
            ViewCompat.setNestedScrollingEnabled(recyclerView, false);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            setIsRecyclable(false);

        }
    }

    /**
     * Shared by types 5 and 6: a title plus a cover image that is also the click target.
     */
    public class AlbumImageLayoutViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        ImageView cover;

        public AlbumImageLayoutViewHolder(@NonNull View itemView) {
            super(itemView);

            label = itemView.findViewById(R.id.media_list_title);
            cover = itemView.findViewById(R.id.album_image);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType){

            case 3: // album list

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_album_layout, parent, false);

                viewHolder = new AlbumLayoutViewHolder(view);

                // Each strip gets its own horizontal, non-reversed layout manager, since one
                // LayoutManager cannot serve two RecyclerViews.
                LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

                ((AlbumLayoutViewHolder)viewHolder).recyclerView.setLayoutManager(layoutManager);
                ((AlbumLayoutViewHolder)viewHolder).recyclerView.setItemAnimator(new DefaultItemAnimator());

                break;


            case 4: // media list

                View viewMedialayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_media_layout, parent, false);

                viewHolder = new MediaLayoutViewHolder(viewMedialayout);

                LinearLayoutManager layoutManager_ = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

                ((MediaLayoutViewHolder)viewHolder).recyclerView.setLayoutManager(layoutManager_);
                ((MediaLayoutViewHolder)viewHolder).recyclerView.setItemAnimator(new DefaultItemAnimator());

                break;


            // Both image types use the same row; only the binding differs.
            case 5: // album image layout
            case 6: // folder image layout

                View viewAlbumImageLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_album_image_layout, parent, false);

                viewHolder = new AlbumImageLayoutViewHolder(viewAlbumImageLayout);

                break;

            default: // unknown layout type: empty row

                viewHolder = new RecyclerView.ViewHolder(new View(parent.getContext())) {};

                break;

        }

        return viewHolder;

    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if(holder == null){
            return;
        }
        // Returns early for a position outside the current list, for example after updateList has
        // swapped in a shorter list without a notify.
        if(position < 0 || position >= layoutItems.size()){
            return;
        }
        AppLayoutItem layoutItem = layoutItems.get(position);
        // Switches on the holder's own view type, which was taken from getItemViewType when the
        // holder was created.
        switch (holder.getItemViewType()){

            // album list.
            case 3:

                ((AlbumLayoutViewHolder)holder).label.setText(layoutItem.getContentLabel());
                ((AlbumLayoutViewHolder)holder).label.setTypeface(((AlbumLayoutViewHolder)holder).label.getTypeface(), Typeface.BOLD);

                // The folder count picks the child list: one folder shows its albums directly,
                // more than one shows the folders themselves, and none attaches no adapter.
                List<Folder> albumFolderList = AppLayoutParser.getFolderList(layoutItem);
                if(albumFolderList.size() == 1){

                    ((AlbumLayoutViewHolder)holder).mAdapter = new AlbumHorizontalListAdapter(context, albumFolderList.get(0).getAlbumList(), onItemClickCallback, false);
                    ((AlbumLayoutViewHolder)holder).recyclerView.setAdapter(((AlbumLayoutViewHolder)holder).mAdapter);
                    ((AlbumLayoutViewHolder)holder).mAdapter.notifyDataSetChanged();

                }else if(albumFolderList.size() > 1){

                    ((AlbumLayoutViewHolder)holder).fAdapter = new FolderHorizontalListAdapter(context, albumFolderList, onItemClickCallback, false);
                    ((AlbumLayoutViewHolder)holder).recyclerView.setAdapter(((AlbumLayoutViewHolder)holder).fAdapter);
                    ((AlbumLayoutViewHolder)holder).fAdapter.notifyDataSetChanged();

                }

                ((AlbumLayoutViewHolder)holder).labelShowMore.setTypeface(((AlbumLayoutViewHolder)holder).labelShowMore.getTypeface(), Typeface.BOLD);
                ((AlbumLayoutViewHolder)holder).labelShowMore.setOnClickListener(new OnItemClickListener(0, position, onItemClickCallback));


                // The show-more listener set above passes 0 as the id and the row position as the
                // second value, unlike item clicks, which pass an id with a fixed 0 or 1.
                break;


            // media list layout.
            case 4:

                ((MediaLayoutViewHolder)holder).label.setText(layoutItem.getContentLabel());
                ((MediaLayoutViewHolder)holder).label.setTypeface(((MediaLayoutViewHolder)holder).label.getTypeface(), Typeface.BOLD);

                ((MediaLayoutViewHolder)holder).labelShowMore.setTypeface(((MediaLayoutViewHolder)holder).labelShowMore.getTypeface(), Typeface.BOLD);


                // app_layout_type -  media playlist.

                Album album = AppLayoutParser.getAlbum(layoutItem);

                // A null album hides the whole row through setVisibility instead of leaving an
                // empty strip; otherwise the show-more link opens that album.
                if(album != null){
                    ((MediaLayoutViewHolder)holder).setVisibility(View.VISIBLE);

                    ((MediaLayoutViewHolder)holder).mAdapter = new MediaAdapter(context, album, R.layout.row_media, onItemClickCallback);
                    ((MediaLayoutViewHolder)holder).recyclerView.setAdapter(((MediaLayoutViewHolder)holder).mAdapter);
                    ((MediaLayoutViewHolder)holder).mAdapter.notifyDataSetChanged();

                    ((MediaLayoutViewHolder)holder).labelShowMore.setOnClickListener(new OnItemClickListener(album.getId(), 0, onItemClickCallback));

                }else{
                    ((MediaLayoutViewHolder)holder).setVisibility(View.GONE);
                }


                break;


            case 5:

                // Reuses the album variable declared in the media case, because all cases of a
                // switch share one scope.
                album = AppLayoutParser.getAlbum(layoutItem);

                // With no album nothing is bound, so the row keeps its inflated views without
                // text, image or click handler.
                if(album != null){
                    ((AlbumImageLayoutViewHolder)holder).label.setText(album.getTitle());
                    ((AlbumImageLayoutViewHolder)holder).label.setTypeface(((AlbumImageLayoutViewHolder)holder).label.getTypeface(), Typeface.BOLD);

                    ((AlbumImageLayoutViewHolder)holder).cover.setOnClickListener(new OnItemClickListener(album.getId(), 0, onItemClickCallback));

                    // The image path comes from the layout item's content label, the same upload
                    // path that selected this type, and not from the album's own image field.
                    Glide.with(context)
                            .load(AppConfig.baseUrl + layoutItem.getContentLabel())
                            .centerCrop()
                            .placeholder(R.drawable.img_loading)
                            .into(((AlbumImageLayoutViewHolder)holder).cover);

                }
                break;


            case 6:

                // Only the first folder is shown, and an empty list leaves the row unbound.
                List<Folder> folderList = AppLayoutParser.getFolderList(layoutItem);

                if(folderList.size() > 0){

                    Folder folder = folderList.get(0);

                    ((AlbumImageLayoutViewHolder)holder).label.setText(folder.getTitle());
                    ((AlbumImageLayoutViewHolder)holder).label.setTypeface(((AlbumImageLayoutViewHolder)holder).label.getTypeface(), Typeface.BOLD);

                    ((AlbumImageLayoutViewHolder)holder).cover.setOnClickListener(new OnItemClickListener(folder.getId(), 1, onItemClickCallback));

                    // The folder click above passes 1 as the second value, where album clicks pass
                    // 0.
                    Glide.with(context)
                            .load(AppConfig.baseUrl + layoutItem.getContentLabel())
                            .centerCrop()
                            .placeholder(R.drawable.img_loading)
                            .into(((AlbumImageLayoutViewHolder)holder).cover);

                }
                break;

        }

        // Repeats the non-recyclable marking for every holder type, including the image rows,
        // whose constructor does not set it.
        holder.setIsRecyclable(false);

    }


    /**
     * Only swaps the reference and does not tell the RecyclerView, so the caller must notify the
     * adapter, for example with notifyDataSetChanged, before the new rows appear.
     */
    public void updateList(List<AppLayoutItem> list) {
        this.layoutItems = list;
    }

}
