/*
 * Binds a list of Folder objects to horizontal cards, each showing a shortened title and a cover
 * image, and sends card taps to the supplied callback. The constructor may first sort the caller's
 * list in place with compareFolders, so the adapter and the caller then share the same reordered
 * list. onCreateViewHolder inflates the card layout, MyViewHolder looks up its views once, and
 * onBindViewHolder fills them for each position.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.R;
import com.bridenia.View.misc.OnItemClickListener;

import app.update.AppConfig;
import app.update.DigitNormalizer;

import java.util.Collections;
import java.util.List;

public class FolderHorizontalListAdapter extends RecyclerView.Adapter<FolderHorizontalListAdapter.MyViewHolder> {

    /**
     * Holds the card's views. The layout must contain title2, albumImg2 and albumContainer,
     * because a missing id leaves its field null and binding then throws.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView albumImageView;
        public View container;


        public MyViewHolder(View rowView) {
            super(rowView);
            title = rowView.findViewById(R.id.title2);
            albumImageView=rowView.findViewById(R.id.albumImg2);
            container = itemView.findViewById(R.id.albumContainer);
        }
    }
    private final OnItemClickListener.OnItemClickCallback onItemClickCallback;
    private final List<Folder> foldersList;
    private final Context context;

    public FolderHorizontalListAdapter(Context context, List<Folder> foldersList,
                                       OnItemClickListener.OnItemClickCallback onItemClickCallback, boolean applySorting) {

        this.context=context;
        this.foldersList = foldersList;
        // Collections.sort reorders the passed list itself, so positions seen by the caller change
        // too. With applySorting false, the caller's order is kept.
        if (applySorting)
            Collections.sort(foldersList, FolderHorizontalListAdapter::compareFolders);
        this.onItemClickCallback = onItemClickCallback;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        @SuppressLint("InflateParams")
        View itemView;


                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_home_cat, parent, false);


        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        final Folder folder = foldersList.get(position);
        String title = folder.getTitle();

        // A title of the form "prefix:name" is shown as just "name"
        if (title != null && title.contains(":")) {

            // split drops trailing empty parts, so "Rock:" yields one part and stays unchanged,
            // while "A:Rock" yields two parts and shows "Rock".
            String[] titleParts = title.split(":");

            // A title with more than one colon, like "A:B:C", splits into three parts and is shown
            // whole.
            if (titleParts.length==2){

                if (titleParts[0] != null){
                String title2 = titleParts[1].trim();

                // A blank name after the colon, as in "A: ", trims to empty, so the full title is
                // kept.
                if (title2.length() > 0)
                    title = title2;}
            }


        }

        holder.title.setText(title);

        // A missing cover, including the literal text "null" in any letter case, uses the bundled
        // default image instead of a network load.
        if (folder.getImageUrl() == null || folder.getImageUrl().toLowerCase().equals("null"))
            holder.albumImageView.setImageResource(R.drawable.cats_default_image);
        else
            Glide.with(context)
                    .load(AppConfig.IMAGE_BASE_URL + folder.getImageUrl())
                    .diskCacheStrategy (DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .placeholder(R.drawable.cats_default_image)
                    .into(holder.albumImageView);

        // Clips the image to the view's outline, so the cropped cover follows the shape of the
        // background.
        holder.albumImageView.setClipToOutline(true);
        holder.container.setOnClickListener(
                new OnItemClickListener(folder.getId(), 1, onItemClickCallback));

        // Marks the holder as not recyclable, so RecyclerView does not reuse this view for another
        // position.
        holder.setIsRecyclable(false);
    }

    // Orders folders by their order value followed by the title
    public static int compareFolders(Folder f1, Folder f2) {

        // Joins order and title into one key before normalizing. For example, order 1 with title
        // "Pop" is compared as the normalized form of "1Pop" against the other folder's key
        // through DigitNormalizer.compare.
        return DigitNormalizer.compare(
                DigitNormalizer.normalize(f1.getOrder() + f1.getTitle()),
                DigitNormalizer.normalize(f2.getOrder() + f2.getTitle()));
    }

    @Override
    public int getItemCount() {

        return foldersList.size();
    }
}
