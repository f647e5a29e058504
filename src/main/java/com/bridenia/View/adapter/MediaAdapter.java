/*
 * Lists the media of one Album as rows in a layout the caller chooses, showing title, speaker, a
 * live badge, lock, credit and progress icons, and a thumbnail. The list field and getItemCount
 * both read the album's media list, so the bound position and the count come from the same album.
 * Access state comes from MediaUtil.canAccessMedia together with the media's open state. Row taps
 * reach the callback with both the media id and the album id.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.R;
import com.bridenia.View.misc.OnItemClickListener;

import app.update.MediaUtil;

import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MyViewHolder> {
    private final OnItemClickListener.OnItemClickCallback onItemClickCallback;
    private List<Media> list;
    private Context context;
    private Album album;
    /**
     * The layout resource inflated for every row. It must contain every id that MyViewHolder looks
     * up, or binding runs into a null view.
     */
    private int layoutId;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView speaker;
        public TextView live;
        ImageView mediaImageView;
        ImageView mediaLockImg;
        ImageView mediaReduceCredit;
        ImageView mediaCheck;
        ImageView mediaDoubleCheck;
        public View container;


        public MyViewHolder(View rowView) {
            super(rowView);
            title = rowView.findViewById(R.id.mediaTitle);
            speaker = rowView.findViewById(R.id.mediaSpeaker);
            live = rowView.findViewById(R.id.mediaLive);
            mediaImageView=rowView.findViewById(R.id.mediaImg);
            mediaLockImg=rowView.findViewById(R.id.mediaLockImg);
            mediaReduceCredit=rowView.findViewById(R.id.mediaReduceCredit);
            mediaCheck=rowView.findViewById(R.id.mediaCheck);
            mediaDoubleCheck=rowView.findViewById(R.id.mediaDoubleCheck);
            container = itemView.findViewById(R.id.mediaContainer);
        }
    }


    public MediaAdapter(Context context, Album album, int layoutId, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        this.context=context;
        this.album=album;
        this.layoutId=layoutId;
        // album must be non-null with a non-null media list, because both are read here and again
        // in getItemCount.
        this.list=album.getMediaList();
        this.onItemClickCallback = onItemClickCallback;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

            itemView= LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {


        final Media media = list.get(position);
        holder.title.setText(media.getTitle());
        holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);
        // A media item without a speaker shows "-" instead of a name.
        holder.speaker.setText(media.getSpeaker()==null?"-": media.getSpeaker().getSpeakerName());
        holder.live.setTypeface(holder.live.getTypeface(), Typeface.BOLD);
        holder.live.setVisibility (media.isLive ()? View.VISIBLE : View.GONE);
        // Accessible media hide the lock, and the credit icon then appears only for paid media not
        // yet opened: isFree false with openState 0 shows it, and openState 1 hides it.
        // Inaccessible media show the lock and never the credit icon.
        if (MediaUtil.canAccessMedia (context, media)){
            holder.mediaLockImg.setVisibility (View.GONE);
            holder.mediaReduceCredit.setVisibility (media.getIsFree () || media.getOpenState ()>0? View.GONE : View.VISIBLE);
        }else{
            holder.mediaLockImg.setVisibility (View.VISIBLE);
            holder.mediaReduceCredit.setVisibility (View.GONE);
        }

        // openState 1 shows a single check, 2 shows a double check, and any other value shows
        // neither. Each branch sets both views, so the two icons never appear together.
        if (media.getOpenState () == 1){
            holder.mediaCheck.setVisibility (View.VISIBLE);
            holder.mediaDoubleCheck.setVisibility (View.GONE);
        }else if (media.getOpenState () == 2){
            holder.mediaCheck.setVisibility (View.GONE);
            holder.mediaDoubleCheck.setVisibility (View.VISIBLE);
        }else{
            holder.mediaCheck.setVisibility (View.GONE);
            holder.mediaDoubleCheck.setVisibility (View.GONE);
        }

        // The thumbnail URL comes from MediaUtil, and the avatar placeholder stays visible while
        // the image loads.
        String imageUrl = MediaUtil.getMediaImageUrl(media);

        Glide.with(context)
                .load(imageUrl)
                .centerCrop()
                .placeholder(R.drawable.avatar_album)
                .into(holder.mediaImageView);

        holder.mediaImageView.setClipToOutline(true);

        // The second argument is the album id, so the callback receives the album along with the
        // tapped media id.
        holder.container.setOnClickListener(
                new OnItemClickListener(media.getId(), album.getId(), onItemClickCallback));

        // Marks the holder as not recyclable, so this row view is not reused for another position.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        // Counts through album.getMediaList() directly rather than through the list field.
        return album.getMediaList().size();
    }
}
