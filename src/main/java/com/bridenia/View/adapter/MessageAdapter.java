/*
 * Shows a list of Message objects as rows with a title, body, formatted date and image, styled by
 * whether each message has been read. The read flag from isCheck drives three choices during
 * binding: a bold title for unread messages, the placeholder image and the row background color.
 * Glide loads the message image, and a request listener pads the image view when loading fails.
 * Row taps send the message id and the adapter position to the callback.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bridenia.DataModel.ObjectModel.Message;
import com.bridenia.R;
import com.bridenia.View.misc.OnItemClickListener;

import app.update.DateUtils;
import app.update.GraphicUtils;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    /**
     * A public, non-final field. getItemCount treats a null list as empty.
     */
    public List<Message> messages;
    private Context context;
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;

    public MessageAdapter(Context context, List<Message> messages, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        this.context = context;
        this.messages = messages;
        this.onItemClickCallback = onItemClickCallback;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.message_list_item, parent, false);

        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {

        Message message = messages.get(position);

        holder.title.setText(message.getTitle());

        // Only unread messages get a bold title, and read rows keep the layout's own typeface.
        if (!message.isCheck())
            holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);

        holder.body.setText(message.getBody());
        holder.date.setText(DateUtils.formatDate(message.getDate()));

        // The placeholder is picked by read state. Because no error drawable is set, the
        // placeholder stays shown when the load fails.
        Glide.with(context)
                .load(message.getImageUrl())
                .centerCrop()
                .placeholder(message.isCheck() ? R.drawable.message_item_read : R.drawable.message_item_unread)
                .listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        // Pad the placeholder when the image could not be loaded
                        int padding = GraphicUtils.dpToPx(10);
                        // 10 dp is converted to pixels by GraphicUtils and applied on all four
                        // sides, so the placeholder icon sits inset inside the image frame.
                        holder.image.setPadding(padding, padding, padding, padding);

                        // Returning false lets Glide carry on with its normal failure handling for
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, 
                                        DataSource dataSource, boolean isFirstResource) {

                        // Returning false lets Glide put the loaded drawable into the view as
                        // usual.
                        return false;
                    }
                })
                .into(holder.image);

        holder.image.setClipToOutline(true);

        // Read and unread messages get different background colors from resources.
        holder.container.setBackgroundColor(ContextCompat.getColor(context,
                message.isCheck() ? R.color.message_item_bg_read_color : R.color.message_item_bg_unread_color));

        // The second argument is the row position rather than an id, so the callback learns which
        // row was tapped.
        holder.container.setOnClickListener(
                new OnItemClickListener(message.getId(), position, onItemClickCallback));

        // Marks the holder as not recyclable, so this row view is not reused for another message.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {

        // A null list counts as empty, so no row is ever bound.
        if (messages == null)
            return 0;

        return messages.size();
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView body;
        TextView date;
        ImageView image;
        View container;

        public MessageViewHolder(View view) {

            super(view);

            title = view.findViewById(R.id.message_item_title);
            body = view.findViewById(R.id.message_item_body);
            date = view.findViewById(R.id.message_item_date);
            image = view.findViewById(R.id.message_item_image);
            container = view.findViewById(R.id.message_item_container);
        }
    }

}
